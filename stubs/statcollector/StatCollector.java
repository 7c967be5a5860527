/*
 * Replacement for the stat collector server (ITGeneral's STAT_HOST), which can't be had here. It
 * takes POSTs on any path over HTTPS, prints each one's path and body, and answers 200 with an empty
 * body. The app reaches it as its HTTPS proxy (https.proxyHost/https.proxyPort): each CONNECT is
 * tunnelled to the collector's own HTTPS server, whose certificate for statcollector.example is made
 * on start with the JDK's keytool. The app trusts that certificate through the key store file.
 *
 * Start: java stubs/statcollector/StatCollector.java [port]   (default port 8099)
 */
package statcollector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StatCollector {

    private static final String HOST = "statcollector.example";

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final KeyStore keyStore;
    private final Path keyStoreFile;
    private final String password;

    public static void main(String[] args) throws Exception {
        StatCollector collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, System.out);
        System.out.println("Stat collector listening on port " + collector.port()
                + "; trust store " + collector.keyStoreFile + ", password " + collector.password);
    }

    private StatCollector(HttpsServer server, ServerSocket proxy, KeyStore keyStore, Path keyStoreFile, String password) {
        this.server = server;
        this.proxy = proxy;
        this.keyStore = keyStore;
        this.keyStoreFile = keyStoreFile;
        this.password = password;
    }

    /** Starts on this machine's loopback address; port 0 takes a free port. */
    public static StatCollector start(int port, final PrintStream out) throws IOException, GeneralSecurityException {
        Path keyStoreFile = Files.createTempDirectory("statcollector").resolve("statcollector.p12");
        keyStoreFile.toFile().deleteOnExit();
        keyStoreFile.getParent().toFile().deleteOnExit();
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", password)
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + keytoolOutput);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Each exchange, handshake included, on a thread of its own: an app that dies mid-handshake
        // then holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream body = exchange.getRequestBody()) {
                    String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    if ("POST".equals(exchange.getRequestMethod())) {
                        out.println(exchange.getRequestURI().getPath() + " " + text);
                        out.flush();
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(405, -1);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();

        final ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final StatCollector collector = new StatCollector(server, proxy, keyStore, keyStoreFile, password);
        Thread acceptor = new Thread("statCollectorProxy") {
            @Override
            public void run() {
                while (!proxy.isClosed()) {
                    try {
                        final Socket client = proxy.accept();
                        new Thread("statCollectorTunnel") {
                            @Override
                            public void run() {
                                collector.tunnel(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // the proxy socket was closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return collector;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** A socket factory that trusts the collector's certificate, for the app's HTTPS connections. */
    public SSLSocketFactory clientSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers one CONNECT and then copies bytes both ways between the app and the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket app = client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            OutputStream out = app.getOutputStream();
            String requestLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // the CONNECT request's headers are not needed
            }
            if (!requestLine.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread("statCollectorTunnelBack") {
                @Override
                public void run() {
                    copy(https, app);
                }
            };
            back.start();
            copy(app, https);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the app or the server closed the connection
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed in the request");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
