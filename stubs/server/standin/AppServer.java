/*
 * Stand-in for the app's own server: one POST endpoint taking JSON whose "endpoint" says what is
 * wanted. "token" issues a new random token with an expiry an hour ahead; "voice" speaks the SSML
 * in "text" with Debian's espeak-ng (the espeak voice picked from "voice") and answers the WAV;
 * "iap" stores the receipt post and acknowledges it.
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
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
    private static final String[] ESPEAK_VOICES = {"en-us", "en-us+m3", "en-us+f2", "en-gb", "en-us+f4", "en-us+m7"};

    private final HttpServer server;
    private final File workDir;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    public final List<JsonObject> receipts = new CopyOnWriteArrayList<>();

    public AppServer(File workDir) throws IOException {
        this.workDir = workDir;
        workDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public boolean isIssued(String token) {
        return issuedTokens.contains(token);
    }

    static String espeakVoice(String voice) {
        return ESPEAK_VOICES[Math.floorMod(voice.hashCode(), ESPEAK_VOICES.length)];
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject request = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String endpoint = request.has("endpoint") ? request.get("endpoint").getAsString() : "";
            switch (endpoint) {
                case "token": {
                    String token = UUID.randomUUID().toString();
                    issuedTokens.add(token);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("token", token);
                    answer.addProperty("expire", System.currentTimeMillis() + 3600_000L);
                    ConfigServer.send(exchange, 200, answer.toString());
                    break;
                }
                case "voice": {
                    File ssml = File.createTempFile("voice", ".xml", workDir);
                    File wav = new File(ssml.getPath().replace(".xml", ".wav"));
                    Files.write(ssml.toPath(), request.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
                    Process process = new ProcessBuilder("espeak-ng", "-m", "-v", espeakVoice(request.get("voice").getAsString()),
                            "-w", wav.getPath(), "-f", ssml.getPath()).redirectErrorStream(true).start();
                    process.getInputStream().readAllBytes();
                    if (process.waitFor() != 0 || !wav.isFile()) throw new IOException("espeak-ng failed");
                    byte[] audio = Files.readAllBytes(wav.toPath());
                    exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, audio.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(audio);
                    }
                    break;
                }
                case "iap":
                    receipts.add(request);
                    ConfigServer.send(exchange, 200, "{\"status\":\"ok\"}");
                    break;
                default:
                    ConfigServer.send(exchange, 400, "{\"error\":\"unknown endpoint\"}");
            }
        } catch (Exception e) {
            ConfigServer.send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }
}
