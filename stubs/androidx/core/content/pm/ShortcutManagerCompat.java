/* Stand-in for androidx.core (an AAR, not on a Maven class path): the members the app calls. */
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutManagerCompat {
    private ShortcutManagerCompat() {}

    public static boolean setDynamicShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        List<ShortcutInfo> infos = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts) infos.add(shortcut.info);
        return context.getSystemService(ShortcutManager.class).setDynamicShortcuts(infos);
    }
}
