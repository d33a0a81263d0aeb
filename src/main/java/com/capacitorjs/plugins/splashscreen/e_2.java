/*
 * Runs a deferred UI step as a Runnable, picked by the selector (only the update step is built
 * here; the splash-screen library's selector 0 is left out). It handles the end of an update
 * download, given the activity, an error string, the progress-dialog holder, the flag and the
 * downloaded file. If the activity is finishing, it only clears UpdateManager.dialogShowing. If
 * the error is null, it turns the progress dialog into an install guide. Otherwise it dismisses
 * the dialog, clears the flag and shows an error alert.
 */
package com.capacitorjs.plugins.splashscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.datepicker.l_2;
import com.valraro.app.UpdateManager;
import com.valraro.app.ProgressDialogViews;

import java.io.File;

import helpers.FleetDayLogTask;

public final class e_2 implements Runnable {
    public final int i;
    public final Object k;
    public final Object l;
    public final Object m;
    /**
     * Constructor order differs from field order: the fourth parameter is this boolean, and the
     * fifth object is stored in n. In the download step, a true value hides the Later button and
     * turns off back-key cancel.
     */
    public final boolean j;
    public final Object n;

    public e_2(Object object, Object object2, Object object3, boolean z, Object object4, int i) {
        this.i = i;
        this.k = object;
        this.l = object2;
        this.m = object3;
        this.j = z;
        this.n = object4;
    }

    @Override
    public final void run() {
        switch (this.i) {
            default:
                Activity activity = (Activity) this.k;
                String str = (String) this.l;
                ProgressDialogViews holder = (ProgressDialogViews) this.m;
                // The dialog is taken from the holder before any branch, so both the success and
                // the failure path can use it.
                Dialog dialog = (Dialog) holder.dialog;
                File apk = (File) this.n;
                // When the activity is finishing, no view is touched and the dialog is neither
                // updated nor dismissed; only the static flag is cleared.
                if (activity.isFinishing()) {
                    UpdateManager.dialogShowing = false;
                } else {
                    // A null error means the download was verified and can be installed.
                    if (str == null) {
                        // The install task is built here, before any view work, and reaches the
                        // user only through the Install now button's click listener further down.
                        FleetDayLogTask install = new FleetDayLogTask(5, activity, apk);
                        ProgressBar bar = (ProgressBar) holder.progressView;
                        TextView status = (TextView) holder.status;
                        Button installBtn = (Button) holder.installButton;
                        Button laterBtn = (Button) holder.laterButton;
                        LinearLayout guide = (LinearLayout) holder.guide;
                        View header = (View) holder.header;
                        View accent = (View) holder.accent;
                        Activity activity2 = (Activity) holder.activity;
                        // Cancelability follows the flag; for example, j = false gives
                        // setCancelable(true). Touching outside never closes the dialog in either
                        // case.
                        dialog.setCancelable(!this.j);
                        dialog.setCanceledOnTouchOutside(false);
                        // Leaving indeterminate mode and setting progress to 100 shows the bar as
                        // complete.
                        bar.setIndeterminate(false);
                        bar.setProgress(100);
                        header.setVisibility(View.GONE);
                        accent.setVisibility(View.GONE);
                        status.setText(UpdateManager.localized("تم التنزيل والتحقق ✓ بقي التثبيت", "Téléchargée et vérifiée ✓ il reste à installer", "Downloaded and checked ✓ now install it"));
                        // Clearing first means the guide ends up with exactly four children: three
                        // numbered rows and the mock-up card.
                        guide.removeAllViews();
                        // Each localized call takes Arabic, French and English text in that order,
                        // and UpdateManager decides which one is returned.
                        String[] steps = new String[]{UpdateManager.localized("اضغط «تثبيت الآن» بالأسفل: تفتح نافذة أندرويد.", "Appuyez sur « Installer maintenant » ci-dessous : la fenêtre Android s’ouvre.", "Tap “Install now” below: the Android window opens."), UpdateManager.localized("في نافذة أندرويد اضغط «تثبيت» (أو «تحديث») وانتظر ثوانيَ.", "Dans la fenêtre Android, appuyez sur « Installer » (ou « Mettre à jour ») et patientez quelques secondes.", "In the Android window, tap “Install” (or “Update”) and wait a few seconds."), UpdateManager.localized("اضغط «فتح»: تظهر رسالة «تم التحديث» برقم الإصدار الجديد.", "Appuyez sur « Ouvrir » : le message « Mise à jour » affiche le numéro de la nouvelle version.", "Tap “Open”: an “Updated” message shows the new version number.")};
                        // The bound 3 must match the length of the steps array. Rows are numbered
                        // from 1, so i = 0 renders "1.  " before the first step.
                        for (int i = 0; i < 3; i++) {
                            TextView row = new TextView(activity2);
                            row.setText((i + 1) + ".  " + steps[i]);
                            row.setTextSize(15.0f);
                            row.setTextColor(activity2.getColor(com.valraro.app.R.color.valraro_dialog_text));
                            // Only vertical padding is set, and the text color comes from the
                            // app's dialog text color resource.
                            row.setPadding(0, holder.dp(4), 0, holder.dp(4));
                            row.setTextDirection(5);
                            guide.addView(row);
                            // After the second step, show a mock-up of the Android install prompt.
                            if (i == 1) {
                                LinearLayout card = new LinearLayout(activity2);
                                card.setOrientation(1);
                                card.setPadding(holder.dp(14), holder.dp(12), holder.dp(14), holder.dp(12));
                                // The card background is a rounded, outlined GradientDrawable
                                // whose corner radius and stroke width both go through holder.dp.
                                GradientDrawable cs = new GradientDrawable();
                                cs.setColor(Color.parseColor("#F4F1EE"));
                                cs.setCornerRadius((float) holder.dp(14));
                                cs.setStroke(holder.dp(1), Color.parseColor("#D9CFC7"));
                                card.setBackground(cs);
                                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
                                clp.setMargins(holder.dp(8), holder.dp(6), holder.dp(8), holder.dp(10));
                                card.setLayoutParams(clp);
                                // The content description lets accessibility services announce the
                                // card as a single illustration.
                                card.setContentDescription(UpdateManager.localized("صورة توضيحية لنافذة التثبيت في أندرويد", "Illustration de la fenêtre d’installation Android", "Picture of the Android install window"));
                                TextView appName = new TextView(activity2);
                                appName.setText("LUMORA");
                                appName.setTypeface(Typeface.DEFAULT_BOLD);
                                appName.setTextSize(15.0f);
                                appName.setTextColor(activity2.getColor(com.valraro.app.R.color.valraro_dialog_text));
                                card.addView(appName);
                                TextView question = new TextView(activity2);
                                question.setText(UpdateManager.localized("هل تريد تحديث هذا التطبيق؟", "Voulez-vous mettre à jour cette application ?", "Do you want to update this app?"));
                                question.setTextSize(14.0f);
                                question.setTextColor(activity2.getColor(com.valraro.app.R.color.valraro_dialog_text_2));
                                question.setPadding(0, holder.dp(4), 0, holder.dp(10));
                                card.addView(question);
                                // Neither label in this row gets a click listener, so tapping the
                                // mock Cancel or Install does nothing and the card serves only as
                                // a picture.
                                LinearLayout btns = new LinearLayout(activity2);
                                btns.setOrientation(0);
                                btns.setGravity(8388629);
                                TextView cancel = new TextView(activity2);
                                cancel.setText(UpdateManager.localized("إلغاء", "Annuler", "Cancel"));
                                cancel.setTextSize(14.0f);
                                cancel.setTextColor(activity2.getColor(com.valraro.app.R.color.valraro_dialog_text_2));
                                cancel.setPadding(holder.dp(12), holder.dp(6), holder.dp(12), holder.dp(6));
                                btns.addView(cancel);
                                TextView in = new TextView(activity2);
                                in.setText(UpdateManager.localized("تثبيت  ◀ اضغط هنا", "Installer  ◀ ici", "Install  ◀ tap here"));
                                in.setTypeface(Typeface.DEFAULT_BOLD);
                                in.setTextSize(14.0f);
                                in.setTextColor(activity2.getColor(com.valraro.app.R.color.valraro_on_action));
                                in.setPadding(holder.dp(12), holder.dp(6), holder.dp(12), holder.dp(6));
                                GradientDrawable ib = new GradientDrawable();
                                ib.setColor(activity2.getColor(com.valraro.app.R.color.valraro_action));
                                ib.setCornerRadius((float) holder.dp(18));
                                in.setBackground(ib);
                                btns.addView(in);
                                card.addView(btns);
                                guide.addView(card);
                            }
                        }
                        // The guide and the install button are made visible only after they are
                        // fully filled in.
                        guide.setVisibility(View.VISIBLE);
                        installBtn.setVisibility(View.VISIBLE);
                        installBtn.setText(UpdateManager.localized("تثبيت الآن", "Installer maintenant", "Install now"));
                        installBtn.setOnClickListener(new l_2(2, install));
                        // With j true, the Later button is hidden, and together with the
                        // non-cancelable dialog this leaves Install now as the only button.
                        // Otherwise Later is shown with a listener built around the holder.
                        if (this.j) {
                            laterBtn.setVisibility(View.GONE);
                        } else {
                            laterBtn.setVisibility(View.VISIBLE);
                            laterBtn.setText(UpdateManager.localized("لاحقاً", "Plus tard", "Later"));
                            laterBtn.setOnClickListener(new l_2(3, holder));
                        }
                    } else {
                        // Any exception from dismiss is swallowed so that the flag reset and the
                        // alert after it still run.
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        }
                        // The flag is cleared here on failure and earlier on a finishing activity,
                        // but not on the success path, which leaves it set while the install guide
                        // is shown.
                        UpdateManager.dialogShowing = false;
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        // Only the exact string "signature" picks the signature-mismatch message;
                        // any other non-null value, for example "timeout", gets the connection
                        // message.
                        b.setMessage("signature".equals(str) ? UpdateManager.localized("تم رفض الملف: توقيعه لا يطابق تطبيق لومورا الأصلي.", "Fichier refusé : signature différente de l’application officielle.", "File rejected: its signature does not match the official app.") : UpdateManager.localized("تعذر تنزيل التحديث. تحقق من الاتصال وأعد المحاولة.", "Téléchargement impossible. Vérifiez la connexion.", "Could not download the update. Check your connection."));
                        b.setPositiveButton("OK", null);
                        b.create().show();
                    }
                }
        }
    }
}
