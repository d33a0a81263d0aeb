/* Stand-in for appcompat's AlertDialog.Builder (an AAR, not on a Maven class path), as the update screens name it. */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import ui.AlertParams;

public class AlertDialogBuilder {
    public final Object params;

    public AlertDialogBuilder(Context context) {
        this.params = new AlertParams(context);
    }

    /** Builds the dialog from the parameters. */
    public AlertDialog create() {
        AlertParams p = (AlertParams) params;
        AlertDialog.Builder builder = new AlertDialog.Builder(p.context).setMessage(p.message);
        if (p.positiveButtonText != null) builder.setPositiveButton(p.positiveButtonText, p.positiveButtonListener);
        return builder.create();
    }
}
