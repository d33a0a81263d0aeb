/* Stand-in for the material alert dialog builder (an AAR, not on a Maven class path), as the app names it. */
package b4;

import android.content.Context;

public class g_2 extends g.h {
    public final Object j;

    public g_2(Context context, int theme) {
        super(context, theme);
        j = i_2;
    }
}
