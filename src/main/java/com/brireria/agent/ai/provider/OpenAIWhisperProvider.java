/*
 * Provider that keeps a ConfigManager but supports neither operation. sendRequest and
 * transcribeAudio each throw UnsupportedOperationException on every call, so any caller routed
 * here must handle that exception.
 */
package com.brireria.agent.ai.provider;

import com.brireria.agent.config.ConfigManager;

public class OpenAIWhisperProvider implements AIProvider {
    private final ConfigManager config;

    public OpenAIWhisperProvider(ConfigManager config) {
        this.config = config;
    }

    @Override
    public String transcribeAudio(byte[] audioData) throws Exception {
        throw new UnsupportedOperationException("OpenAIWhisperProvider not fully implemented yet");
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) throws Exception {
        throw new UnsupportedOperationException("OpenAIWhisperProvider does not support sendRequest");
    }
}
