// Stand-in for the game's event server: a loopback HTTP server that takes the reports POSTed to
// /event, prints each one and keeps it for whoever started the server. Other paths answer 404.
package eventserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventServerStandIn implements AutoCloseable {

    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public EventServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/event", exchange -> {
            String report;
            try (InputStream body = exchange.getRequestBody()) {
                report = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("event server got: " + report);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
            reports.add(report);
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
