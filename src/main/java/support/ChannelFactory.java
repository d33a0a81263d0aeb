package support;

import android.app.NotificationChannel;

/** Builds notification channels for the channel setup. */
public final class ChannelFactory {
    private ChannelFactory() {}

    /** Nothing to prepare before a channel is built; kept for the setup's call order. */
    public static void prepare() {}

    public static NotificationChannel create(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }
}
