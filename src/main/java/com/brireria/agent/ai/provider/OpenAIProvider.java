package com.brireria.agent.ai.provider;

/**
 * OpenAI chat completions. AIManager hands only the key and model, so the request carries no
 * max_tokens or temperature and uses a fixed timeout.
 */
public class OpenAIProvider implements AIProvider {
    private static final String API_URL = "https://api.openai.com/v1/chat/completions";
    private static final int TIMEOUT_SECONDS = 30;

    private final String apiKey;
    private final String model;

    public OpenAIProvider(String apiKey, String model) {
        this.apiKey = apiKey;
        this.model = model;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) throws Exception {
        return ProviderHttp.chatCompletion(API_URL, apiKey, model, systemPrompt, userPrompt, null, null, TIMEOUT_SECONDS);
    }
}
