package com.brireria.agent.ai.provider;

import com.brireria.agent.audio.AudioConverter;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * OpenRouter chat completions, plus transcription through Groq's Whisper endpoint with the Groq key.
 */
public class OpenRouterProvider implements AIProvider {
    private static final String API_URL = "https://openrouter.ai/api/v1/chat/completions";
    private static final String GROQ_URL = "https://api.groq.com/openai/v1/audio/transcriptions";
    private static final String GROQ_MODEL = "whisper-large-v3";

    private final String apiKey;
    private final String model;
    private final String groqKey;
    private final int timeoutSeconds;
    private final int maxTokens;
    private final double temperature;
    private final String groqLanguage;
    private final String groqPrompt;

    public OpenRouterProvider(String apiKey, String model, String groqKey, int timeoutSeconds, int maxTokens, double temperature) {
        this(apiKey, model, groqKey, timeoutSeconds, maxTokens, temperature, "", "");
    }

    public OpenRouterProvider(String apiKey, String model, String groqKey, int timeoutSeconds, int maxTokens,
                              double temperature, String groqLanguage, String groqPrompt) {
        this.apiKey = apiKey;
        this.model = model;
        this.groqKey = groqKey;
        this.timeoutSeconds = timeoutSeconds;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
        this.groqLanguage = groqLanguage;
        this.groqPrompt = groqPrompt;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) throws Exception {
        return ProviderHttp.chatCompletion(API_URL, apiKey, model, systemPrompt, userPrompt, maxTokens, temperature, timeoutSeconds);
    }

    /**
     * The PCM is wrapped as a 48 kHz mono WAV and sent as multipart form data; blank language and
     * prompt fields are left out.
     */
    @Override
    public String transcribeAudio(byte[] audioData) throws Exception {
        String boundary = "----VoiceCommandAgent" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeField(body, boundary, "model", GROQ_MODEL);
        writeField(body, boundary, "language", groqLanguage);
        writeField(body, boundary, "prompt", groqPrompt);
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(AudioConverter.convertOpusToWav(audioData));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        return ProviderHttp.send(ProviderHttp.request(GROQ_URL, timeoutSeconds)
                .header("Authorization", "Bearer " + groqKey)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build()).get("text").getAsString().trim();
    }

    private static void writeField(ByteArrayOutputStream body, String boundary, String name, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
