package com.brireria.agent.ai.provider;

import com.brireria.agent.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;

/**
 * Google Cloud Speech-to-Text v1 recognize with an API key; the audio is sent as 48 kHz LINEAR16 PCM.
 */
public class GoogleSpeechProvider implements AIProvider {
    private static final String API_URL = "https://speech.googleapis.com/v1/speech:recognize?key=";

    private final ConfigManager config;

    public GoogleSpeechProvider(ConfigManager config) {
        this.config = config;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) {
        throw new UnsupportedOperationException("GoogleSpeechProvider does not support sending AI requests");
    }

    @Override
    public String transcribeAudio(byte[] audioData) throws Exception {
        JsonObject recognition = new JsonObject();
        recognition.addProperty("encoding", "LINEAR16");
        recognition.addProperty("sampleRateHertz", 48000);
        recognition.addProperty("languageCode", config.getGoogleSpeechLanguageCode());
        recognition.addProperty("model", config.getGoogleSpeechModel());
        recognition.addProperty("enableAutomaticPunctuation", config.getGoogleSpeechAutoPunctuation());
        JsonArray phrases = new JsonArray();
        config.getGoogleSpeechHints().forEach(phrases::add);
        JsonObject speechContext = new JsonObject();
        speechContext.add("phrases", phrases);
        JsonArray speechContexts = new JsonArray();
        speechContexts.add(speechContext);
        recognition.add("speechContexts", speechContexts);

        JsonObject audio = new JsonObject();
        audio.addProperty("content", Base64.getEncoder().encodeToString(audioData));
        JsonObject body = new JsonObject();
        body.add("config", recognition);
        body.add("audio", audio);

        String url = API_URL + URLEncoder.encode(config.getGoogleSpeechApiKey(), StandardCharsets.UTF_8);
        JsonObject reply = ProviderHttp.postJson(ProviderHttp.request(url, config.getRequestTimeout()), body);
        // Silence yields a reply without "results", and so an empty transcript.
        StringJoiner transcript = new StringJoiner(" ");
        if (reply.has("results")) {
            for (JsonElement result : reply.getAsJsonArray("results")) {
                JsonArray alternatives = result.getAsJsonObject().getAsJsonArray("alternatives");
                if (alternatives != null && alternatives.size() > 0) {
                    transcript.add(alternatives.get(0).getAsJsonObject().get("transcript").getAsString().trim());
                }
            }
        }
        return transcript.toString();
    }
}
