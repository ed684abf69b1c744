/*
 * STAND-IN: the analytics collector that telemetry is pushed to, which cannot be had here. A small
 * HTTP receiver on a local port that keeps and prints each JSON body posted to it.
 */
package analytics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsCollector implements AutoCloseable {

    private final HttpServer server;

    private final List<String> bodies = new CopyOnWriteArrayList<>();

    /**
     * Starts the receiver on a free port of the loopback address.
     */
    public AnalyticsCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            System.out.println("collector received: " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * @return the url to post telemetry to
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * @return the bodies received so far, oldest first
     */
    public List<String> getBodies() {
        return bodies;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
