package com.valraro.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;


// Tâche UI de la mise à jour : progression du téléchargement (0),
// vérification du fichier téléchargé (1).
public final class UiDispatchTask implements Runnable {

    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The parameter order (target, value, kind) differs from the field order.
     */
    public UiDispatchTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // The type of target must match kind, otherwise the cast throws ClassCastException.
        switch (kind) {
            case 0 -> {
                ProgressDialogViews v = (ProgressDialogViews) target;
                // Clamped to 0..100: 150 shows 100% and -5 shows 0%.
                int pct = Math.max(0, Math.min(100, value));
                ((ProgressBar) v.progressView).setIndeterminate(false);
                ((ProgressBar) v.progressView).setProgress(pct);
                ((TextView) v.status).setText(UpdateManager.localized("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0646\u0632\u064a\u0644 ", "Téléchargement ", "Downloading ") + pct + "%");
            }
            case 1 -> ((ProgressDialogViews) target).status.setText(UpdateManager.localized("جارٍ التحقق من الملف…", "Vérification du fichier…", "Checking the file…"));
        }
    }
}
