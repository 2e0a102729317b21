// Stand-in for the web price service, which can't be had here: a small HTTP server on localhost.
// GET /prices?ids=ID[,ID...] answers a JSON object that holds each asked id with its status as
// the prices file lists it: {"ID":{"status":"open","e5":1.789,"e10":1.729,"diesel":1.659}},
// {"ID":{"status":"closed"}}, or {"ID":{"status":"unknown"}} for an id the file doesn't list.
// Run: java stubs/PriceServer.java [port] [prices file]; port 8765 and stubs/prices.csv by
// default, the address that the app's setting price_service_url names.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PriceServer {

    public static HttpServer start(int port, Path pricesFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/prices", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body;
            int status = 200;
            if (query == null || !query.startsWith("ids=")) {
                status = 400;
                body = "{\"error\":\"ids missing\"}".getBytes(StandardCharsets.UTF_8);
            }
            else {
                StringBuilder json = new StringBuilder("{");
                for (String id : query.substring(4).split(",")) {
                    String quoted = "\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    json.append(json.length() > 1 ? "," : "").append(quoted).append(":").append(lookUp(pricesFile, id));
                }
                body = json.append("}").toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    // The station's entry as the prices file lists it: id;open;e5;e10;diesel or id;closed
    private static String lookUp(Path pricesFile, String id) throws IOException {
        for (String line : Files.readAllLines(pricesFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split(";");
            if (!fields[0].equals(id)) {
                continue;
            }
            if (fields[1].equals("open")) {
                return "{\"status\":\"open\",\"e5\":" + Double.parseDouble(fields[2]) + ",\"e10\":"
                        + Double.parseDouble(fields[3]) + ",\"diesel\":" + Double.parseDouble(fields[4]) + "}";
            }
            return "{\"status\":\"" + fields[1] + "\"}";
        }
        return "{\"status\":\"unknown\"}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path pricesFile = Path.of(args.length > 1 ? args[1] : "stubs/prices.csv");
        start(port, pricesFile);
        System.out.println("Price server on http://localhost:" + port + "/prices?ids=");
    }
}
