// Stand-in for the chat API server: a plain loopback server (JDK HttpServer) that answers
// POST chat/completions in the API's JSON shape, the reply computed from the request.
package chatapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ChatApiServer {

    private final HttpServer server;
    private int requestCount = 0;
    private JsonObject lastRequest;

    /**
     * Port 0 takes a free port.
     */
    public ChatApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/chat/completions", this::handleChat);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base address to give the app as the system property chat.api.url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized int getRequestCount() {
        return requestCount;
    }

    public synchronized JsonObject getLastRequest() {
        return lastRequest;
    }

    /**
     * The reply is the last user message and how many messages the request held; no key: HTTP 401.
     */
    private void handleChat(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (this) {
            requestCount++;
            lastRequest = request;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
            send(exchange, 401, "{\"error\":{\"message\":\"You didn't provide an API key.\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        JsonArray messages = request.getAsJsonArray("messages");
        String lastUserMessage = "";
        for (JsonElement message : messages) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                lastUserMessage = message.getAsJsonObject().get("content").getAsString();
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("role", "assistant");
        reply.addProperty("content", "You said: " + lastUserMessage + " (" + messages.size() + " messages)");
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", reply);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject response = new JsonObject();
        response.addProperty("object", "chat.completion");
        response.addProperty("created", System.currentTimeMillis() / 1000);
        response.add("model", request.get("model"));
        response.add("choices", choices);
        send(exchange, 200, response.toString());
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server on the port given (or a free one) and prints its base address.
     */
    public static void main(String[] args) throws IOException {
        ChatApiServer server = new ChatApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println(server.getUrl());
    }
}
