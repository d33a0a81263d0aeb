/* Stand-in for androidx.core (an AAR, not on a Maven class path): the members the app calls. */
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public final class ShortcutInfoCompat {
    final ShortcutInfo info;

    private ShortcutInfoCompat(ShortcutInfo info) {
        this.info = info;
    }

    public static final class Builder {
        private final ShortcutInfo.Builder builder;

        public Builder(Context context, String id) {
            // Wrapping the platform builder ties this to API 25 and up, whereas androidx's class
            // also runs on older versions.
            builder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setShortLabel(CharSequence label) {
            builder.setShortLabel(label);
            return this;
        }

        public Builder setLongLabel(CharSequence label) {
            builder.setLongLabel(label);
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            builder.setIcon(icon.toIcon());
            return this;
        }

        public Builder setIntent(Intent intent) {
            builder.setIntent(intent);
            return this;
        }

        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(builder.build());
        }
    }
}
