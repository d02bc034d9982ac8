/*
 * Stand-in for the app's remote config server: POST /config?accesskey=K. K must be what the app
 * computes (md5 of the body followed by the hex md5 of the salt); the answer holds the categories
 * that the body's "category" asks for, taken from a data file.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConfigServer {
    private static final String SALT = "YOUR_ACCESS_KEY_SALT";

    private final HttpServer server;
    private final File dataFile;

    public ConfigServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static String accessKey(String body) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String salt = hex(md5.digest(SALT.getBytes()));
        return hex(md5.digest((body + salt).getBytes()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes());
            String query = exchange.getRequestURI().getQuery();
            String key = query != null && query.startsWith("accesskey=") ? query.substring("accesskey=".length()) : "";
            if (!"POST".equals(exchange.getRequestMethod()) || !accessKey(body).equals(key)) {
                send(exchange, 403, "{\"error\":\"bad access key\"}");
                return;
            }
            JsonObject request = new JsonParser().parse(body).getAsJsonObject();
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer = new JsonObject();
            for (String category : request.get("category").getAsString().split(",")) {
                if (data.has(category.trim())) answer.add(category.trim(), data.get(category.trim()));
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
