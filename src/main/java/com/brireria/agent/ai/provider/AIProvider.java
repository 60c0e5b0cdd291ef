/*
 * Backend contract: sendRequest answers a prompt pair with text, and transcribeAudio throws
 * UnsupportedOperationException unless an implementation overrides it.
 */
package com.brireria.agent.ai.provider;

public interface AIProvider {
    String sendRequest(String systemPrompt, String userPrompt) throws Exception;
    default String transcribeAudio(byte[] audioData) throws Exception {
        throw new UnsupportedOperationException("Audio transcription not implemented for this provider");
    }
}
