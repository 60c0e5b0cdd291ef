package com.brireria.agent.ai.provider;

/**
 * Hugging Face through its OpenAI-compatible chat-completions endpoint, by default the router at
 * https://router.huggingface.co/v1/chat/completions.
 */
public class HuggingFaceProvider implements AIProvider {
    private final String apiKey;
    private final String model;
    private final String endpoint;
    private final int timeoutSeconds;
    private final int maxTokens;
    private final double temperature;

    public HuggingFaceProvider(String apiKey, String model, String endpoint, int timeoutSeconds, int maxTokens, double temperature) {
        this.apiKey = apiKey;
        this.model = model;
        this.endpoint = endpoint;
        this.timeoutSeconds = timeoutSeconds;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) throws Exception {
        return ProviderHttp.chatCompletion(endpoint, apiKey, model, systemPrompt, userPrompt, maxTokens, temperature, timeoutSeconds);
    }
}
