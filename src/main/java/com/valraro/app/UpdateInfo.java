/*
 * The update manifest (latest.json) as UpdateManager.parseManifest reads it; the check, the
 * decision, the sheet and the download all read these fields.
 */
package com.valraro.app;

/** One offered build: version, APK location, SHA-256 and size, rules and notes. */
public final class UpdateInfo {
    public int versionCode;
    public String versionName;
    public String url;
    public String sha256;
    public long size;
    /** Builds below this code must update (the update is required). */
    public int minVersionCode;
    /** Share of installs, 0..100, that are offered an optional update. */
    public int rollout;
    public boolean forceUpdate;
    public String notesAr;
    public String notesFr;
    public String notesEn;
}
