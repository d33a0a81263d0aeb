/*
 * The update sheet's click listeners, picked by kind: 1 starts the download (Update now), 2 runs
 * the install step (Install now), 3 is Later, which closes the sheet held in target.
 */
package com.google.android.material.datepicker;

import android.view.View;

import com.valraro.app.ProgressDialogViews;

public final class UpdateSheetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public UpdateSheetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 3) {
            ((ProgressDialogViews) target).later();
        } else {
            ((Runnable) target).run();
        }
    }
}
