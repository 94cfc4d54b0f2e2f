// Stand-in for the app's push host: serves CONFIG.json (read anew each time; 404 while it is missing)
// and prints each request on a line. Run: java stubs/pushhost/PushHost.java CONFIG.json PORT
package pushhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PushHost {
    public static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(Path config, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/mobile/push-config", exchange -> {
            byte[] body = Files.exists(config) ? Files.readAllBytes(config) : null;
            log(exchange);
            answer(exchange, body == null ? 404 : 200, body);
        });
        server.createContext("/api/mobile/push-device", exchange -> {
            log(exchange);
            answer(exchange, 204, null);
        });
        server.start();
        return server;
    }

    private static void log(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                + " Cookie: " + exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println(line);
        LINES.add(line);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
