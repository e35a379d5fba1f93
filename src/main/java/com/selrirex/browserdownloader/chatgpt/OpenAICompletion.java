package com.selrirex.browserdownloader.chatgpt;

import com.google.common.io.CharStreams;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts requests to the chat API. Its base address is the system property "chat.api.url"
 * (default: the public API), which a run or a test points at a local server.
 */
public class OpenAICompletion {

    public static final String API_URL_PROPERTY = "chat.api.url";
    public static final String DEFAULT_API_URL = "https://api.openai.com/v1/";

    /**
     * The key given to the last ChatOpenAI made; ChatActivity makes this class without one.
     */
    static String apiKey = "";

    public String makeAPIRequestCompletion(String prompt, String model) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("prompt", prompt);
        return post("completions", apiKey, body);
    }

    /**
     * Returns the reply's body; a failed request or an HTTP error throws.
     */
    static String post(String path, String key, JsonObject body) {
        try {
            URL url = new URL(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Chat API answered HTTP " + code);
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return CharStreams.toString(reader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
