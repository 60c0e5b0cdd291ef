package com.brireria.agent.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;

/**
 * HTTP code shared by the remote providers: one client, JSON posts with a status check, and the
 * OpenAI-style chat-completions call used by OpenAI, OpenRouter and Hugging Face.
 */
final class ProviderHttp {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private ProviderHttp() {
    }

    static HttpRequest.Builder request(String url, int timeoutSeconds) {
        // A zero or negative timeout from the config would be rejected by Duration, so it becomes 1 s.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(Math.max(1, timeoutSeconds)));
    }

    static JsonObject postJson(HttpRequest.Builder request, JsonObject body) throws Exception {
        return send(request.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build());
    }

    /**
     * Any non-2xx answer throws with the status and body, which AIManager shows to the player. Only
     * the host is named, since a query string may hold an API key.
     */
    static JsonObject send(HttpRequest request) throws Exception {
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException(request.uri().getHost() + " answered HTTP " + response.statusCode() + ": " + response.body());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Sends the system and then the user message; null maxTokens or temperature are left out of the
     * request. Returns choices[0].message.content.
     */
    static String chatCompletion(String url, String apiKey, String model, String systemPrompt, String userPrompt,
                                 Integer maxTokens, Double temperature, int timeoutSeconds) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", userPrompt));
        body.add("messages", messages);
        if (maxTokens != null) {
            body.addProperty("max_tokens", maxTokens);
        }
        if (temperature != null) {
            body.addProperty("temperature", temperature);
        }

        JsonObject reply = postJson(request(url, timeoutSeconds)
                .header("Authorization", "Bearer " + Objects.toString(apiKey, "")), body);
        try {
            return reply.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
        } catch (RuntimeException e) {
            throw new IOException("Unexpected chat completion reply: " + reply, e);
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }
}
