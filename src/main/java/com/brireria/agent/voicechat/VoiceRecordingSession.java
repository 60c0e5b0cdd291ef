/*
 * Buffers one player's decoded PCM chunks, decides when the recording ends, and turns it into a
 * voice command. processAndExecute runs once per session on an async thread. It joins the chunks
 * and transcribes them; for Vosk it retries in a second language when the first transcript lacks
 * the trigger. It then finds the trigger phrase or an alias and sends the text after it to the AI
 * manager. The AI response is applied on the main server thread, where a success also counts
 * toward the item's cooldown, and every player message is scheduled there too.
 */
package com.brireria.agent.voicechat;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.AIRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Represents an active voice recording session for a player.
 */
public class VoiceRecordingSession {
    
    private final Player player;
    private final VoiceCommandAgent plugin;
    /**
     * May be null when no item was held; it is passed as-is to incrementUsage.
     */
    private final UUID voiceItemId;
    /**
     * Written by the packet handler and read by processAndExecute on another thread; the
     * copy-on-write list gives iteration a consistent snapshot.
     */
    private final List<byte[]> audioChunks;
    private final long startTime;
    /**
     * Starts equal to startTime, so a session that never receives a chunk still finalizes after
     * the silence threshold.
     */
    private long lastPacketTime;
    
    public VoiceRecordingSession(Player player, VoiceCommandAgent plugin) {
        this(player, plugin, null);
    }

    public VoiceRecordingSession(Player player, VoiceCommandAgent plugin, UUID voiceItemId) {
        this.player = player;
        this.plugin = plugin;
        this.voiceItemId = voiceItemId;
        this.audioChunks = new CopyOnWriteArrayList<>();
        this.startTime = System.currentTimeMillis();
        this.lastPacketTime = startTime;
    }
    
    public void addAudioData(byte[] data) {
        audioChunks.add(data);
        lastPacketTime = System.currentTimeMillis();
    }
    
    public String getPlayerName() {
        return player.getName();
    }
    
    /**
     * Both limits are compared with millisecond differences. For example, with a silence threshold
     * of 1500, a last packet 1600 ms ago ends the session even if the maximum duration has not
     * been reached.
     */
    public boolean shouldFinalize() {
        long silenceTime = System.currentTimeMillis() - lastPacketTime;
        long totalTime = System.currentTimeMillis() - startTime;
        
        return silenceTime >= plugin.getConfigManager().getSilenceThreshold() ||
               totalTime >= plugin.getConfigManager().getMaxRecordingDuration();
    }
    
    public void processAndExecute() {
        // A session can have no chunks because the packet handler creates it before checking
        // whether the decoded audio is empty.
        if (audioChunks.isEmpty()) {
            plugin.getLogger().warning("No audio chunks to process for player " + player.getName());
            sendPlayerMessage("&cNo audio recorded");
            return;
        }
        
        byte[] audioData = combineAudioChunks();
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[Voice] Processing " + audioChunks.size() + " chunks (" + audioData.length + " bytes) for " + player.getName());
        }
        
        try {
            // Get trigger word from config
            String triggerWord = plugin.getConfigManager().getTriggerWord();
            if (triggerWord == null || triggerWord.trim().isEmpty()) {
                plugin.getLogger().severe("[Voice] Trigger word is null or empty");
                sendPlayerMessage("&cTrigger word not configured");
                return;
            }
            // Normalized the same way as transcripts and aliases, so the substring search compares
            // like with like.
            triggerWord = normalizeTranscript(triggerWord);
            
            TranscriptionResult result = transcribeWithFallback(audioData, triggerWord);
            String transcription = result.text();
            plugin.getLogger().info("[Voice] Vosk recognized for " + player.getName() + " (" + result.language() + "): \"" + (transcription == null ? "" : transcription) + "\"");
            
            if (transcription == null || transcription.isEmpty()) {
                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().warning("[Voice] Empty transcription for " + player.getName());
                }
                return;
            }
            
            TriggerMatch triggerMatch = result.triggerMatch();
            if (triggerMatch == null) {
                plugin.getLogger().info("[Voice] Trigger word not found. Expected one of " + getTriggerAliases(triggerWord) + ", heard: \"" + transcription + "\"");
                return;
            }
            
            // endIndex points just past the matched alias in the normalized transcript. In
            // "command block give me a sword", "command block" ends at 13, which leaves the
            // command "give me a sword".
            int commandStartIndex = triggerMatch.endIndex();
            if (commandStartIndex >= transcription.length()) {
                plugin.getLogger().warning("[Voice] No command after trigger word for " + player.getName());
                sendPlayerMessage("&cNo command detected after trigger word");
                return;
            }
            
            String command = transcription.substring(commandStartIndex).trim().toLowerCase(Locale.ROOT);
            if (command.isEmpty()) {
                plugin.getLogger().warning("[Voice] Empty command after trigger word for " + player.getName());
                sendPlayerMessage("&cNo command detected after trigger word");
                return;
            }
            
            plugin.getLogger().info("[Voice] Extracted command (" + player.getName() + "): " + command);
            if (plugin.getConfigManager().isDebugMode()) {
                sendPlayerMessage("&8[&bVCMD Debug&8] &7Gesagt (" + result.language().toUpperCase(Locale.ROOT) + "): &f" + transcription);
            }
            sendPlayerMessage(plugin.getConfigManager().getMessage("ai_processing"));
            
            // Build AI request
            AIRequest request = AIRequest.builder()
                    .playerId(player.getUniqueId())
                    .playerName(player.getName())
                    .worldName(player.getWorld().getName())
                    .location(player.getLocation())
                    .voiceCommand(command)
                    .timestamp(System.currentTimeMillis())
                    .build();
            
            // Process with AI
            plugin.getAiManager().processRequest(request).thenAccept(response -> {
                // Execute on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (response != null && response.isSuccess()) {
                        plugin.getActionExecutor().executeResponse(player, response);
                        // Usage is counted only after a successful response, so failed or null
                        // responses do not consume a use.
                        if (plugin.getConfigManager().isCooldownEnabled()) {
                            plugin.getCooldownManager().incrementUsage(player, voiceItemId);
                        }
                    } else {
                        // A null response is reported as "Unknown error".
                        String error = response != null ? response.getError() : "Unknown error";
                        plugin.getLogger().severe("[Voice] AI failed for " + player.getName() + ": " + error);
                        sendPlayerMessage("&cFailed to process voice command: " + error);
                    }
                });
            });
            
        } catch (Exception e) {
            // Catches failures from transcription and request building; exceptions thrown inside
            // the async AI callback are not caught here.
            plugin.getLogger().severe("[Voice] Exception for " + player.getName() + " (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            sendPlayerMessage("&cError processing voice command: " + e.getMessage());
        }
    }

    /**
     * Non-Vosk providers are called once without a language, and the result is tagged with the
     * preferred language. For Vosk the fallback is "en" when the preferred language is "de" and
     * "de" otherwise, so "en" and "fr" both fall back to "de". A preferred-language match wins.
     * Otherwise the fallback transcript is used if it matches or the preferred transcript was
     * empty. In every other case, including a failed fallback call, the preferred transcript is
     * returned with a null match. A failure in the preferred call propagates to processAndExecute.
     */
    private TranscriptionResult transcribeWithFallback(byte[] audioData, String triggerWord) throws Exception {
        String preferredLanguage = plugin.getConfigManager().getLanguage();
        if (!"vosk".equalsIgnoreCase(plugin.getConfigManager().getVoiceRecognitionProvider())) {
            String text = normalizeTranscript(plugin.getAiManager().transcribeAudio(audioData));
            return new TranscriptionResult(text, preferredLanguage, findTrigger(text, triggerWord));
        }

        String fallbackLanguage = "de".equals(preferredLanguage) ? "en" : "de";
        String preferredText = normalizeTranscript(plugin.getAiManager().transcribeAudio(audioData, preferredLanguage));
        TriggerMatch preferredMatch = findTrigger(preferredText, triggerWord);
        if (preferredMatch != null) {
            return new TranscriptionResult(preferredText, preferredLanguage, preferredMatch);
        }

        try {
            String fallbackText = normalizeTranscript(plugin.getAiManager().transcribeAudio(audioData, fallbackLanguage));
            TriggerMatch fallbackMatch = findTrigger(fallbackText, triggerWord);
            if (fallbackMatch != null || preferredText.isEmpty()) {
                return new TranscriptionResult(fallbackText, fallbackLanguage, fallbackMatch);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[Voice] Could not transcribe fallback language " + fallbackLanguage + ": " + ex.getMessage());
        }

        return new TranscriptionResult(preferredText, preferredLanguage, preferredMatch);
    }
    
    /**
     * Chunks are concatenated in arrival order into one PCM buffer.
     */
    private byte[] combineAudioChunks() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] chunk : audioChunks) {
            try {
                outputStream.write(chunk);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to combine audio chunks: " + e.getMessage());
            }
        }
        return outputStream.toByteArray();
    }
    
    /**
     * Bukkit player calls belong on the main thread, and this method is called from async code, so
     * the message is scheduled there.
     */
    private void sendPlayerMessage(String message) {
        Bukkit.getScheduler().runTask(plugin, () -> 
            player.sendMessage(plugin.getConfigManager().colorize(message))
        );
    }

    /**
     * Aliases are tried in list order and the first one found anywhere wins, even when a later
     * alias appears earlier in the text. Matching is by substring, so an alias inside a longer
     * word also counts.
     */
    private TriggerMatch findTrigger(String transcript, String configuredTrigger) {
        for (String trigger : getTriggerAliases(configuredTrigger)) {
            int triggerIndex = transcript.indexOf(trigger);
            if (triggerIndex >= 0) {
                return new TriggerMatch(triggerIndex + trigger.length());
            }
        }
        return null;
    }

    /**
     * The configured trigger and its spaceless form come first. Normalizing turns "kommando-block"
     * into "kommando block", and distinct then drops the duplicate.
     */
    private List<String> getTriggerAliases(String configuredTrigger) {
        List<String> aliases = new ArrayList<>(Arrays.asList(
                configuredTrigger,
                configuredTrigger.replace(" ", ""),
                "commandblock",
                "command block",
                "kommando block",
                "kommando-block",
                "befehlsblock",
                "befehls block",
                "command blog",
                "kommandoblock",
                "komando block"));
        return aliases.stream()
                .map(this::normalizeTranscript)
                .filter(alias -> !alias.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Null becomes "". Hyphens become spaces and whitespace runs collapse, so "
     * Kommando-Block\tGIB " becomes "kommando block gib".
     */
    private String normalizeTranscript(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT)
                .replace("-", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private record TriggerMatch(int endIndex) {}
    /**
     * language names the transcript that was chosen, and triggerMatch is null when no alias was
     * found in it.
     */
    private record TranscriptionResult(String text, String language, TriggerMatch triggerMatch) {}
}
