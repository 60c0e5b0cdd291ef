/*
 * Collects one line of chat input from a player and hands it to a caller-supplied callback.
 * requestInput prompts the player and stores a session under their UUID, and onChat then
 * intercepts that player's next chat messages. Each message either cancels the session, is
 * rejected by the type-specific check so the player can retry, or ends the session and runs the
 * callback on the main server thread. A new request for the same player replaces any earlier
 * pending session.
 */
package com.brireria.agent.gui;

import com.brireria.agent.VoiceCommandAgent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatInputHandler implements Listener {
    private final VoiceCommandAgent plugin;
    /**
     * Holds at most one pending session per player UUID. The concurrent map lets the asynchronous
     * chat handler read and remove entries while sessions are added from other threads.
     */
    private final Map<UUID, InputSession> activeSessions;

    public ChatInputHandler(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        this.activeSessions = new ConcurrentHashMap<>();
    }

    /**
     * Closes any open inventory so the player can type in chat. Sessions have no timeout in this
     * class: only 'cancel' or a valid answer removes one.
     */
    public void requestInput(Player player, String prompt, InputType type, Consumer<String> callback) {
        player.closeInventory();
        player.sendMessage("§e§l» §7" + prompt);
        player.sendMessage("§7Type your input in chat or type §c'cancel' §7to abort");
        activeSessions.put(player.getUniqueId(), new InputSession(type, callback));
    }

    /**
     * LOWEST priority runs this before listeners at higher priorities, which then see the message
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        InputSession session = activeSessions.get(player.getUniqueId());

        if (session == null) {
            return;
        }

        // Cancelling keeps every captured message out of public chat, including rejected attempts
        // and 'cancel'.
        event.setCancelled(true);
        // Trimming lets " 42 " pass NUMBER, and whitespace-only input becomes empty. 'cancel' is
        // matched in any case, so "CANCEL" also aborts.
        String input = event.getMessage().trim();

        if (input.equalsIgnoreCase("cancel")) {
            activeSessions.remove(player.getUniqueId());
            player.sendMessage("§cInput cancelled");
            return;
        }

        // A rejected message leaves the session in place, so the player's next message is checked
        // again.
        if (!session.validate(input)) {
            player.sendMessage("§cInvalid input for " + session.type.name() + ". Try again or type 'cancel'");
            return;
        }

        // The session is removed before the task is scheduled, so a further message sent before
        // the callback runs goes to normal chat.
        activeSessions.remove(player.getUniqueId());
        player.sendMessage("§aInput saved!");

        // Run the callback on the main server thread
        Bukkit.getScheduler().runTask(plugin, () -> session.execute(input));
    }

    public boolean hasActiveSession(Player player) {
        return activeSessions.containsKey(player.getUniqueId());
    }

    private static class InputSession {
        private final InputType type;
        private final Consumer<String> callback;

        public InputSession(InputType type, Consumer<String> callback) {
            this.type = type;
            this.callback = callback;
        }

        /**
         * Checks input by type. API_KEY needs more than 10 characters. NUMBER must fit an int, so
         * "3000000000" fails. DECIMAL accepts anything Double.parseDouble does, such as "1e3".
         * PLAYER_NAME needs 3 to 16 letters, digits or underscores. TEXT and COMMAND fall to the
         * non-empty check.
         */
        public boolean validate(String input) {
            switch (type) {
                case API_KEY:
                    return input.length() > 10;
                case NUMBER:
                    try {
                        Integer.parseInt(input);
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case DECIMAL:
                    try {
                        Double.parseDouble(input);
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case PLAYER_NAME:
                    return input.matches("[a-zA-Z0-9_]{3,16}");
                default:
                    return !input.isEmpty();
            }
        }

        public void execute(String input) {
            callback.accept(input);
        }
    }

    public enum InputType {
        API_KEY,
        NUMBER,
        DECIMAL,
        TEXT,
        PLAYER_NAME,
        COMMAND
    }
}
