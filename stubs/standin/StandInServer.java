/*
 * Stand-in for the app's servers (delivery desk, update server), which can't be had here: one
 * small HTTPS server on this machine's port 443. The code's host names reach it through
 * stubs/hosts (jdk.net.hosts.file) and its certificate is trusted through stubs/standin/standin.p12
 * (javax.net.ssl.trustStore), both set in surefire's argLine; the code's URLs stay as they are.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {
    private final HttpsServer server;

    /** Starts the server on 127.0.0.1:443; handlers are added by path with {@link #handle}. */
    public StandInServer() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
    }

    public StandInServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
