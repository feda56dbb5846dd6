package fr.braretia.iris;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the hidden module (a device): its small HTTP server, on 127.0.0.1 and a free port.
 * It answers as the app expects the device to: {@code /ping} with 200, {@code /cmd?c=<command>}
 * with 200 after keeping the decoded command; anything else with 404. It keeps every path it was
 * asked for and every command. No UDP: the app's broadcast search is not served.
 */
public final class ModuleStandIn implements AutoCloseable {
    private final HttpServer server;
    private final int port;
    /** Paths asked for, in order (without the query). */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /** Commands received on /cmd, decoded, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public ModuleStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        port = server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the form the app's host setting takes. */
    public String host() {
        return "127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** The last command received, or null. */
    public String last() {
        synchronized (commands) { return commands.isEmpty() ? null : commands.get(commands.size() - 1); }
    }

    private void answer(HttpExchange ex) throws IOException {
        // A request through a proxy carries the whole URL; the path and query are read from it alike.
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        paths.add(path);
        int code = 404;
        if (path.equals("/ping")) code = 200;
        else if (path.equals("/cmd") && query != null && query.startsWith("c=")) {
            commands.add(URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8));
            code = 200;
        }
        byte[] body = (code == 200 ? "OK" : "?").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    @Override public void close() {
        server.stop(0);
    }
}
