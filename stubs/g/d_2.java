/* Stand-in for appcompat's alert parameters (an AAR, not on a Maven class path), as the app names them. */
package g;

import android.content.Context;
import android.content.DialogInterface;

public class d_2 {
    public final Context a;
    public int c;
    public CharSequence e;
    public CharSequence g;
    public CharSequence h;
    public DialogInterface.OnClickListener i;
    public CharSequence j;
    public DialogInterface.OnClickListener k;
    public DialogInterface.OnDismissListener l;

    public d_2(Context context) {
        a = context;
    }
}
