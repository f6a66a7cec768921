/*
 * Stand-in for the compute API server that Test0.t2 calls; it is not that server. It answers only
 * GET /v2/{tenant}/servers/{server}: 401 without an X-Auth-Token header, else 200 with a small JSON
 * document of that server built from the ids in the path; any other path 404.
 * Start: java stubs/ComputeApiStub.java [port]  (listens on 127.0.0.1, port 8774 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComputeApiStub {

    private static final Pattern SERVER_PATH = Pattern.compile("/v2/([^/\"]+)/servers/([^/\"]+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8774;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ComputeApiStub::handle);
        server.start();
        System.out.println("compute API stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher m = SERVER_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            send(exchange, 404, "{\"error\": \"not found\"}");
        } else if (exchange.getRequestHeaders().getFirst("X-Auth-Token") == null) {
            send(exchange, 401, "{\"error\": \"missing X-Auth-Token\"}");
        } else {
            send(exchange, 200, "{\"server\": {\"id\": \"" + m.group(2) + "\", \"tenant_id\": \""
                    + m.group(1) + "\", \"status\": \"ACTIVE\"}}");
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
