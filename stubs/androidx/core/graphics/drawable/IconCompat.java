/* Stand-in for androidx.core (an AAR, not on a Maven class path): the members the app calls. */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Icon;

public final class IconCompat {
    final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithResource(Resources resources, String packageName, int resId) {
        return new IconCompat(Icon.createWithResource(packageName, resId));
    }

    public Icon toIcon() {
        return icon;
    }
}
