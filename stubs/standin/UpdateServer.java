/*
 * Stand-in for the update server, which can't be had here: on the shared StandInServer it serves
 * the manifest it is given at /downloads/android/latest.json (updates.example) and the APK bytes
 * it is given under /downloads/android/ (noravo.example), counting the APK downloads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements AutoCloseable {
    private final StandInServer server;
    public final AtomicInteger apkDownloads = new AtomicInteger();

    public UpdateServer(String manifest, byte[] apk) throws IOException, GeneralSecurityException {
        server = new StandInServer()
                .handle("/downloads/android/latest.json",
                        exchange -> send(exchange, manifest.getBytes(StandardCharsets.UTF_8)))
                .handle("/downloads/android/", exchange -> {
                    apkDownloads.incrementAndGet();
                    send(exchange, apk);
                });
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
