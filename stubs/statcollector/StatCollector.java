/*
 * Replacement for the stat collector server (ITGeneral's STAT_HOST), which can't be had here. It
 * takes POSTs on any path, prints each one's path and body, and answers 200 with an empty body.
 * Point the app's requests at it with the JVM's http.proxyHost/http.proxyPort.
 *
 * Start: java stubs/statcollector/StatCollector.java [port]   (default port 8099)
 */
package statcollector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatCollector {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, System.out);
        System.out.println("Stat collector listening on port " + server.getAddress().getPort());
    }

    /** Starts on this machine's loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, final PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        return server;
    }
}
