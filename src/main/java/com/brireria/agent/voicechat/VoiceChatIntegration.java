/*
 * Collects each player's microphone audio from the voice chat API into a per-player recording
 * session and hands every finished session off for processing. Incoming Opus packets are filtered
 * by the held item and the cooldown, then decoded to little-endian 16-bit PCM with one decoder per
 * player and appended to that player's session. A session ends when either the packet handler or a
 * watcher task that repeats every 10 ticks sees shouldFinalize. Finalizing removes the session,
 * closes the decoder and runs processing off the main thread, and shutdown cancels the watcher and
 * closes any remaining decoders.
 */
package com.brireria.agent.voicechat;

import com.brireria.agent.VoiceCommandAgent;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VoiceChatIntegration implements VoicechatPlugin {
    
    private final VoiceCommandAgent plugin;
    /**
     * Keyed by player UUID, so each player has at most one session, which lives from the first
     * accepted packet until finalizeSession removes it.
     */
    private final Map<UUID, VoiceRecordingSession> activeSessions;
    /**
     * Opus decoders carry state between packets, so each player keeps one decoder for the length
     * of a session; it is closed and removed when that session is finalized.
     */
    private final Map<UUID, OpusDecoder> decoders;
    private VoicechatApi voicechatApi;
    /**
     * -1 means no watcher task is scheduled.
     */
    private int sessionWatcherTaskId = -1;
    
    public VoiceChatIntegration(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        this.activeSessions = new ConcurrentHashMap<>();
        this.decoders = new ConcurrentHashMap<>();
        // Constructing the object starts the repeating watcher at once, so shutdown must be called
        // to stop it.
        startSessionWatcher();
    }
    
    @Override
    public String getPluginId() {
        return "voicecommandagent";
    }
    
    @Override
    public void initialize(VoicechatApi api) {
        this.voicechatApi = api;
        plugin.getLogger().info("Voice chat API initialized");
    }
    
    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
    }
    
    private void onMicrophonePacket(MicrophonePacketEvent event) {
        UUID playerUuid = event.getSenderConnection().getPlayer().getUuid();
        Player player = Bukkit.getPlayer(playerUuid);
        
        if (player == null) {
            return;
        }
        
        // Check if player is holding voice command item
        if (plugin.getConfigManager().requireItemInHand()) {
            if (!plugin.getItemManager().hasVoiceCommandItem(player)) {
                return;
            }
        }
        
        VoiceRecordingSession session = activeSessions.get(playerUuid);
        
        // Start new session if needed. The item is held while audio is incoming, so
        // the cooldown can be checked before any speech is processed.
        if (session == null) {
            // voiceItem is null when no voice item is held, which can only get this far if the
            // item requirement is off; the cooldown check is then skipped and null is passed to
            // getItemId.
            ItemStack voiceItem = plugin.getItemManager().getHeldVoiceCommandItem(player);
            if (plugin.getConfigManager().isCooldownEnabled() && voiceItem != null && !plugin.getCooldownManager().canUse(player, voiceItem, false)) {
                return;
            }
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[Voice] Started silent recording session for " + player.getName());
            }
            session = new VoiceRecordingSession(player, plugin, plugin.getItemManager().getItemId(voiceItem));
            activeSessions.put(playerUuid, session);
        }
        
        // Add audio data
        byte[] opusData = event.getPacket().getOpusEncodedData();
        // Decoding happens after the session is stored, so a packet that decodes to nothing still
        // leaves an open session. The watcher later finalizes it once the silence threshold
        // passes.
        byte[] audioData = decodeToPcm(playerUuid, opusData);
        if (audioData.length == 0) {
            return;
        }
        session.addAudioData(audioData);
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[Voice] Received " + audioData.length + " bytes from " + player.getName());
        }
        
        // Check if should finalize
        if (session.shouldFinalize()) {
            // The watcher runs the same check, so a session still ends when packets stop arriving
            // and this handler no longer runs.
            finalizeSession(playerUuid, session);
        }
    }

    private void finalizeSession(UUID playerUuid, VoiceRecordingSession session) {
        // Two-argument remove succeeds only while the map still holds this exact session. If the
        // handler and the watcher both see the same finished session, only one of them proceeds,
        // and a stale reference never removes a newer session.
        if (!activeSessions.remove(playerUuid, session)) {
            return;
        }
        plugin.getLogger().info("[Voice] Finalizing session for " + session.getPlayerName());
        closeDecoder(playerUuid);
        // Transcription and the AI request can be slow, so processAndExecute runs on an async
        // scheduler thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, session::processAndExecute);
    }

    /**
     * Synchronized with closeDecoder, so a decoder is not closed while it is decoding. Each sample
     * becomes two little-endian bytes, for example 960 samples give 1920 bytes.
     */
    private synchronized byte[] decodeToPcm(UUID playerUuid, byte[] opusData) {
        if (voicechatApi == null || opusData == null || opusData.length == 0) {
            return new byte[0];
        }
        // After a decoder is closed, the next packet for that player creates a fresh one here.
        OpusDecoder decoder = decoders.computeIfAbsent(playerUuid, ignored -> voicechatApi.createDecoder());
        short[] pcm = decoder.decode(opusData);
        ByteBuffer buffer = ByteBuffer.allocate(pcm.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : pcm) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }

    private synchronized void closeDecoder(UUID playerUuid) {
        OpusDecoder decoder = decoders.remove(playerUuid);
        if (decoder != null && !decoder.isClosed()) {
            decoder.close();
        }
    }

    private void startSessionWatcher() {
        // The delay and the period are both 10 ticks, which at Bukkit's 20 ticks per second is a
        // check every half second.
        sessionWatcherTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Map.Entry<UUID, VoiceRecordingSession> entry : activeSessions.entrySet()) {
                VoiceRecordingSession session = entry.getValue();
                if (session.shouldFinalize()) {
                    finalizeSession(entry.getKey(), session);
                }
            }
        }, 10L, 10L).getTaskId();
    }

    public void shutdown() {
        if (sessionWatcherTaskId != -1) {
            Bukkit.getScheduler().cancelTask(sessionWatcherTaskId);
            sessionWatcherTaskId = -1;
        }
        // Unfinished recordings are discarded here without being processed.
        activeSessions.clear();
        decoders.keySet().forEach(this::closeDecoder);
    }
}
