package com.brireria.agent.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Google Gemini generateContent: the system prompt goes in systemInstruction, the user prompt in
 * contents, and the key in the x-goog-api-key header.
 */
public class GeminiProvider implements AIProvider {
    private static final String API_URL = "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent";

    private final String apiKey;
    private final String model;
    private final int timeoutSeconds;
    private final int maxTokens;
    private final double temperature;

    public GeminiProvider(String apiKey, String model, int timeoutSeconds, int maxTokens, double temperature) {
        this.apiKey = apiKey;
        this.model = model;
        this.timeoutSeconds = timeoutSeconds;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) throws Exception {
        JsonObject body = new JsonObject();
        body.add("systemInstruction", content(null, systemPrompt));
        JsonArray contents = new JsonArray();
        contents.add(content("user", userPrompt));
        body.add("contents", contents);
        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("maxOutputTokens", maxTokens);
        generationConfig.addProperty("temperature", temperature);
        body.add("generationConfig", generationConfig);

        String url = String.format(API_URL, URLEncoder.encode(model, StandardCharsets.UTF_8));
        JsonObject reply = ProviderHttp.postJson(ProviderHttp.request(url, timeoutSeconds)
                .header("x-goog-api-key", Objects.toString(apiKey, "")), body);
        // A reply cut off before any text (for example finishReason MAX_TOKENS) has no parts.
        try {
            return reply.getAsJsonArray("candidates").get(0).getAsJsonObject().getAsJsonObject("content")
                    .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        } catch (RuntimeException e) {
            throw new IOException("Unexpected Gemini reply: " + reply, e);
        }
    }

    private static JsonObject content(String role, String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        if (role != null) {
            content.addProperty("role", role);
        }
        content.add("parts", parts);
        return content;
    }
}
