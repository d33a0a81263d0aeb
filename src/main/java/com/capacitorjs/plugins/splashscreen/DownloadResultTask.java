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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.datepicker.UpdateSheetClickListener;
import com.valraro.app.UpdateManager;
import com.valraro.app.ProgressDialogViews;

import java.io.File;

import helpers.ApkInstallTask;

public final class DownloadResultTask implements Runnable {
    public final int kind;
    public final Object activity;
    public final Object error;
    public final Object holder;
    /**
     * Constructor order differs from field order: the fourth parameter is this boolean, and the
     * fifth object is stored in apk. In the download step, a true value hides the Later button and
     * turns off back-key cancel.
     */
    public final boolean forced;
    public final Object apk;

    public DownloadResultTask(Object activity, Object error, Object holder, boolean forced, Object apk, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
        this.holder = holder;
        this.forced = forced;
        this.apk = apk;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                Activity activity = (Activity) this.activity;
                String error = (String) this.error;
                ProgressDialogViews holder = (ProgressDialogViews) this.holder;
                // The dialog is taken from the holder before any branch, so both the success and
                // the failure path can use it.
                Dialog dialog = holder.dialog;
                File apk = (File) this.apk;
                // When the activity is finishing, no view is touched and the dialog is neither
                // updated nor dismissed; only the static flag is cleared.
                if (activity.isFinishing()) {
                    UpdateManager.dialogShowing = false;
                } else {
                    // A null error means the download was verified and can be installed.
                    if (error == null) {
                        // The install task is built here, before any view work, and reaches the
                        // user only through the Install now button's click listener further down.
                        ApkInstallTask installTask = new ApkInstallTask(5, activity, apk);
                        ProgressBar bar = holder.progressView;
                        TextView status = holder.status;
                        Button installButton = holder.installButton;
                        Button laterButton = holder.laterButton;
                        LinearLayout guide = holder.guide;
                        View header = holder.header;
                        View accent = holder.accent;
                        Activity host = holder.activity;
                        // Cancelability follows the flag; for example, forced = false gives
                        // setCancelable(true). Touching outside never closes the dialog in either
                        // case.
                        dialog.setCancelable(!this.forced);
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
                            TextView row = new TextView(host);
                            row.setText((i + 1) + ".  " + steps[i]);
                            row.setTextSize(15.0f);
                            row.setTextColor(host.getColor(com.valraro.app.R.color.valraro_dialog_text));
                            // Only vertical padding is set, and the text color comes from the
                            // app's dialog text color resource.
                            row.setPadding(0, holder.dp(4), 0, holder.dp(4));
                            row.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                            guide.addView(row);
                            // After the second step, show a mock-up of the Android install prompt.
                            if (i == 1) {
                                LinearLayout card = new LinearLayout(host);
                                card.setOrientation(LinearLayout.VERTICAL);
                                card.setPadding(holder.dp(14), holder.dp(12), holder.dp(14), holder.dp(12));
                                // The card background is a rounded, outlined GradientDrawable
                                // whose corner radius and stroke width both go through holder.dp.
                                GradientDrawable cardBackground = new GradientDrawable();
                                cardBackground.setColor(Color.parseColor("#F4F1EE"));
                                cardBackground.setCornerRadius((float) holder.dp(14));
                                cardBackground.setStroke(holder.dp(1), Color.parseColor("#D9CFC7"));
                                card.setBackground(cardBackground);
                                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                cardParams.setMargins(holder.dp(8), holder.dp(6), holder.dp(8), holder.dp(10));
                                card.setLayoutParams(cardParams);
                                // The content description lets accessibility services announce the
                                // card as a single illustration.
                                card.setContentDescription(UpdateManager.localized("صورة توضيحية لنافذة التثبيت في أندرويد", "Illustration de la fenêtre d’installation Android", "Picture of the Android install window"));
                                TextView appName = new TextView(host);
                                appName.setText("LUMORA");
                                appName.setTypeface(Typeface.DEFAULT_BOLD);
                                appName.setTextSize(15.0f);
                                appName.setTextColor(host.getColor(com.valraro.app.R.color.valraro_dialog_text));
                                card.addView(appName);
                                TextView question = new TextView(host);
                                question.setText(UpdateManager.localized("هل تريد تحديث هذا التطبيق؟", "Voulez-vous mettre à jour cette application ?", "Do you want to update this app?"));
                                question.setTextSize(14.0f);
                                question.setTextColor(host.getColor(com.valraro.app.R.color.valraro_dialog_text_2));
                                question.setPadding(0, holder.dp(4), 0, holder.dp(10));
                                card.addView(question);
                                // Neither label in this row gets a click listener, so tapping the
                                // mock Cancel or Install does nothing and the card serves only as
                                // a picture.
                                LinearLayout buttonRow = new LinearLayout(host);
                                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                                buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                TextView cancel = new TextView(host);
                                cancel.setText(UpdateManager.localized("إلغاء", "Annuler", "Cancel"));
                                cancel.setTextSize(14.0f);
                                cancel.setTextColor(host.getColor(com.valraro.app.R.color.valraro_dialog_text_2));
                                cancel.setPadding(holder.dp(12), holder.dp(6), holder.dp(12), holder.dp(6));
                                buttonRow.addView(cancel);
                                TextView installLabel = new TextView(host);
                                installLabel.setText(UpdateManager.localized("تثبيت  ◀ اضغط هنا", "Installer  ◀ ici", "Install  ◀ tap here"));
                                installLabel.setTypeface(Typeface.DEFAULT_BOLD);
                                installLabel.setTextSize(14.0f);
                                installLabel.setTextColor(host.getColor(com.valraro.app.R.color.valraro_on_action));
                                installLabel.setPadding(holder.dp(12), holder.dp(6), holder.dp(12), holder.dp(6));
                                GradientDrawable installBackground = new GradientDrawable();
                                installBackground.setColor(host.getColor(com.valraro.app.R.color.valraro_action));
                                installBackground.setCornerRadius((float) holder.dp(18));
                                installLabel.setBackground(installBackground);
                                buttonRow.addView(installLabel);
                                card.addView(buttonRow);
                                guide.addView(card);
                            }
                        }
                        // The guide and the install button are made visible only after they are
                        // fully filled in.
                        guide.setVisibility(View.VISIBLE);
                        installButton.setVisibility(View.VISIBLE);
                        installButton.setText(UpdateManager.localized("تثبيت الآن", "Installer maintenant", "Install now"));
                        installButton.setOnClickListener(new UpdateSheetClickListener(2, installTask));
                        // With forced true, the Later button is hidden, and together with the
                        // non-cancelable dialog this leaves Install now as the only button.
                        // Otherwise Later is shown with a listener built around the holder.
                        if (this.forced) {
                            laterButton.setVisibility(View.GONE);
                        } else {
                            laterButton.setVisibility(View.VISIBLE);
                            laterButton.setText(UpdateManager.localized("لاحقاً", "Plus tard", "Later"));
                            laterButton.setOnClickListener(new UpdateSheetClickListener(3, holder));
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
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Only the exact string "signature" picks the signature-mismatch message;
                        // any other non-null value, for example "timeout", gets the connection
                        // message.
                        builder.setMessage("signature".equals(error) ? UpdateManager.localized("تم رفض الملف: توقيعه لا يطابق تطبيق لومورا الأصلي.", "Fichier refusé : signature différente de l’application officielle.", "File rejected: its signature does not match the official app.") : UpdateManager.localized("تعذر تنزيل التحديث. تحقق من الاتصال وأعد المحاولة.", "Téléchargement impossible. Vérifiez la connexion.", "Could not download the update. Check your connection."));
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                }
        }
    }
}
