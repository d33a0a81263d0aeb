/*
 * Fetches the update manifest over HTTP, reads a capped body and parses it with
 * UpdateManager.parseManifest. The outcome goes back through the stored ManifestCallback. Every
 * failure on the network path is reported as the same "unavailable" error, posted through
 * UpdateManager.mainHandler: a non-200 status, an oversized body, an I/O error or a parse
 * exception. The connection is disconnected in finally whether the request succeeds or fails.
 */
package com.valraro.app;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Kind 0 downloads and parses `latest.json` **off the main thread** and posts
 * the result to the main looper; any other kind reports "unavailable".
 */
public final class UpdateCheckRunnable implements Runnable {

    public final ManifestCallback callback;
    public final int kind;

    public UpdateCheckRunnable(ManifestCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }
    @Override
    public final void run() {
        if (this.kind != 0) {
            // Called directly rather than posted, so this result arrives on whatever thread runs
            // run(), unlike the kind 0 path.
            this.callback.onResult(null, "unavailable");
            return;
        }
        // Copied into final locals so the lambdas posted below can capture them.
        final ManifestCallback callback = this.callback;
        final Handler mainHandler = UpdateManager.mainHandler;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://updates.example/downloads/android/latest.json");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and ends as
            // "unavailable".
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("X-Valraro-App", "android/1.3.1 (131; direct)");

            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("no_manifest");
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Checked after each chunk: a body of exactly 65536 bytes is accepted, while
                    // 65537 bytes throws as soon as the chunk that crosses the limit is written.
                    if (buffer.size() > 65536) {
                        throw new IllegalStateException("manifest_too_large");
                    }
                }
            }

            // Decoded as UTF-8 only after the whole body is buffered, so a multi-byte character
            // split across two 4096-byte chunks still decodes correctly.
            final UpdateInfo info = UpdateManager.parseManifest(buffer.toString("UTF-8"));
            mainHandler.post(() -> callback.onResult(info, null));
        } catch (Exception e) {
            mainHandler.post(() -> callback.onResult(null, "unavailable"));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
