/*
 * What downloadApk needs to report progress: the sheet's views that show it and the update being
 * downloaded.
 */
package com.valraro.app;

/** The views and the update a download reports its percent to. */
public final class DownloadProgress {
    public final ProgressDialogViews views;
    public final UpdateInfo info;

    public DownloadProgress(ProgressDialogViews views, UpdateInfo info) {
        this.views = views;
        this.info = info;
    }
}
