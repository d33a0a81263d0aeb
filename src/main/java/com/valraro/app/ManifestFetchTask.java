/*
 * Downloads and parses the update manifest on whichever thread runs this task, then reports to a
 * ResultCallback. In mode 0 it performs the HTTP request, reads the body with a size cap, parses
 * it with UpdateManager.parseManifest and posts either the UpdateInfo or null with "unavailable"
 * to UpdateManager.mainHandler. Any other mode calls the callback directly with "unavailable" on
 * the current thread.
 */
package com.valraro.app;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ManifestFetchTask implements Runnable {
    public final ResultCallback callback;
    // 0 = télécharge et analyse le manifeste ; toute autre valeur = signale "unavailable".
    public final int mode;

    public ManifestFetchTask(ResultCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Local finals are captured by the posted lambdas below.
                final ResultCallback cb = callback;
                final Handler h = UpdateManager.mainHandler;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL("https://shop.example/downloads/android/latest.json").openConnection();
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(10_000);
                    // A 3xx reply is not followed, so it fails the status check and ends as
                    // "unavailable".
                    conn.setInstanceFollowRedirects(false);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("X-Valraro-App", "android/1.0.5 (8; direct)");
                    // Any status other than 200, such as 204 or 304, is treated as a failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("no_manifest");
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int bytesRead;
                    try (InputStream is = conn.getInputStream()) {
                        byte[] chunk = new byte[4096];
                        while ((bytesRead = is.read(chunk)) != -1) {
                            buffer.write(chunk, 0, bytesRead);
                            // Garde-fou mémoire : plafonne la lecture à 64 KB.
                            if (buffer.size() > 65536) {
                                throw new IllegalStateException("manifest_too_large");
                            }
                        }
                    }
                    final UpdateInfo info = UpdateManager.parseManifest(buffer.toString("UTF-8"));
                    // Posting makes the callback run on the handler's thread rather than on this
                    // worker thread.
                    h.post(() -> cb.onResult(info, null));
                } catch (Exception e) {
                    // Tout échec (réseau, statut, taille, analyse) est signalé comme "unavailable".
                    h.post(() -> cb.onResult(null, "unavailable"));
                } finally {
                    // conn stays null when building the URL or opening the connection fails.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Unlike mode 0, this path is not posted to the handler.
            default -> callback.onResult(null, "unavailable");
        }
    }
}
