package com.selrirex.browserdownloader.chatgpt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation with the chat API: the user's messages and the assistant's replies in order.
 */
public class ChatOpenAI {

    private static final String MODEL = "gpt-3.5-turbo";

    private final String key;
    private final List<JsonObject> conversation = new ArrayList<>();

    public ChatOpenAI(String key) {
        this.key = key;
        OpenAICompletion.apiKey = key;
    }

    /**
     * Adds the text as the user's message and sends the last contextLength messages; returns the
     * reply's body.
     */
    public String sendMessage(String text, int contextLength) {
        addMessage("user", text);
        JsonArray messages = new JsonArray();
        for (JsonObject message : conversation.subList(Math.max(0, conversation.size() - contextLength), conversation.size())) {
            messages.add(message);
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", MODEL);
        body.add("messages", messages);
        return OpenAICompletion.post("chat/completions", key, body);
    }

    public void addRespone(String text) {
        addMessage("assistant", text);
    }

    private void addMessage(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        conversation.add(message);
    }
}
