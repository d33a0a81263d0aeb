/* Stand-in for appcompat's AlertDialog.Builder (an AAR, not on a Maven class path), as the app names it. */
package g;

import android.app.AlertDialog;
import android.content.Context;

public class h {
    public final Object i_2;
    final int theme;

    public h(Context context, int theme) {
        this.i_2 = new d_2(context);
        this.theme = theme;
    }

    /** Builds the dialog from the parameters. */
    public AlertDialog a() {
        d_2 p = (d_2) i_2;
        AlertDialog.Builder builder = new AlertDialog.Builder(p.a, theme).setTitle(p.e).setMessage(p.g);
        if (p.c != 0) builder.setIcon(p.c);
        if (p.h != null) builder.setPositiveButton(p.h, p.i);
        if (p.j != null) builder.setNegativeButton(p.j, p.k);
        if (p.l != null) builder.setOnDismissListener(p.l);
        return builder.create();
    }
}
