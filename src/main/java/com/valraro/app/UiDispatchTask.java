package com.valraro.app;

// Tâche UI de la mise à jour : progression du téléchargement (0),
// vérification du fichier téléchargé (1).
public final class UiDispatchTask implements Runnable {

    public final int kind;
    public final ProgressDialogViews views;
    public final int value;

    /**
     * The parameter order (views, value, kind) differs from the field order.
     */
    public UiDispatchTask(ProgressDialogViews views, int value, int kind) {
        this.kind = kind;
        this.views = views;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // Clamped to 0..100: 150 shows 100% and -5 shows 0%.
                int percent = Math.max(0, Math.min(100, value));
                views.progressView.setIndeterminate(false);
                views.progressView.setProgress(percent);
                views.status.setText(UpdateManager.localized("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0646\u0632\u064a\u0644 ", "Téléchargement ", "Downloading ") + percent + "%");
            }
            case 1 -> views.status.setText(UpdateManager.localized("جارٍ التحقق من الملف…", "Vérification du fichier…", "Checking the file…"));
        }
    }
}
