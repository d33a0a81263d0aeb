/* Stand-in for androidx.core.app.NotificationCompat (an AAR, not on a Maven class path): the members the app calls, built on android.app.Notification.Builder. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final String CATEGORY_NAVIGATION = Notification.CATEGORY_NAVIGATION;
    public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;
    public static final String CATEGORY_ERROR = Notification.CATEGORY_ERROR;
    public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
    public static final String CATEGORY_STATUS = Notification.CATEGORY_STATUS;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final int GROUP_ALERT_CHILDREN = Notification.GROUP_ALERT_CHILDREN;

    private NotificationCompat() {}

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder builder;
        private boolean silent;
        private boolean groupSummary;

        /**
         * This stub passes straight to the platform Notification.Builder(Context, String), which
         * exists only from API 26, unlike androidx's NotificationCompat.Builder, which also works
         * on older releases.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setColor(int argb) { builder.setColor(argb); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setStyle(Style style) { builder.setStyle(style.platformStyle()); return this; }
        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }
        public Builder setCategory(String category) { builder.setCategory(category); return this; }
        public Builder setVisibility(int visibility) { builder.setVisibility(visibility); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setGroup(String groupKey) { builder.setGroup(groupKey); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setVibrate(long[] pattern) { builder.setVibrate(pattern); return this; }
        public Builder setGroupAlertBehavior(int behavior) { builder.setGroupAlertBehavior(behavior); return this; }
        public Builder setSilent(boolean silent) { this.silent = silent; return this; }

        public Builder setGroupSummary(boolean isGroupSummary) {
            groupSummary = isGroupSummary;
            builder.setGroupSummary(isGroupSummary);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        public Builder addAction(Action action) { builder.addAction(action.action); return this; }

        /** A silent notification makes no sound or vibration and leaves alerting to the other side of its group. */
        public Notification build() {
            if (silent) {
                builder.setSound(null).setVibrate(null).setDefaults(0);
                builder.setGroupAlertBehavior(groupSummary ? Notification.GROUP_ALERT_CHILDREN : Notification.GROUP_ALERT_SUMMARY);
            }
            return builder.build();
        }
    }

    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    public static class BigTextStyle extends Style {
        private CharSequence text;

        public BigTextStyle bigText(CharSequence cs) { text = cs; return this; }

        @Override
        Notification.Style platformStyle() { return new Notification.BigTextStyle().bigText(text); }
    }

    public static class Action {
        final Notification.Action action;

        Action(Notification.Action action) { this.action = action; }

        public static final class Builder {
            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() { return new Action(builder.build()); }
        }
    }
}
