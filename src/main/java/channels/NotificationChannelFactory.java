package channels;

import android.app.NotificationManager;

/**
 * Steps the courier channel setup runs before it builds its channel, like NotificationSetup.noOp
 * before each group: neither changes anything, the caller builds and registers the channel.
 */
public abstract class NotificationChannelFactory {
    public static void prepare(NotificationManager manager) {}

    public static void prepareDefaults() {}
}
