/* Stand-in for appcompat's AlertDialog.Builder (an AAR, not on a Maven class path), as the app names it. */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import ui.DialogParams;

public class AlertDialogBuilder {
    public final Object params;
    final int theme;

    public AlertDialogBuilder(Context context, int theme) {
        this.params = new DialogParams(context);
        this.theme = theme;
    }

    /** Builds the dialog from the parameters. */
    public AlertDialog create() {
        DialogParams p = (DialogParams) params;
        AlertDialog.Builder builder = new AlertDialog.Builder(p.context, theme).setTitle(p.title).setMessage(p.message);
        if (p.iconId != 0) builder.setIcon(p.iconId);
        if (p.positiveText != null) builder.setPositiveButton(p.positiveText, p.positiveListener);
        if (p.negativeText != null) builder.setNegativeButton(p.negativeText, p.negativeListener);
        if (p.dismissListener != null) builder.setOnDismissListener(p.dismissListener);
        return builder.create();
    }
}
