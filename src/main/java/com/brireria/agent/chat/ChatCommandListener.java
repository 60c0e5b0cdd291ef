/*
 * Handles chat messages that begin with the configured command prefix and turns them into AI
 * requests instead of broadcasting them. After the prefix check the event is cancelled, the
 * instruction is extracted, and the held-item and cooldown rules from the config decide whether to
 * continue. The request then goes to the AI manager. When its result completes, the reply is
 * handed back to the server thread through the scheduler. There the actions are executed and, on
 * success, one cooldown use is recorded for the block captured before the request.
 */
package com.brireria.agent.chat;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.AIRequest;
import com.brireria.agent.data.AIResponse;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class ChatCommandListener implements Listener {

    private final VoiceCommandAgent plugin;

    public ChatCommandListener(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this handler run before other listeners of the chat event, so the
     * cancel below is set early in the chain.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getConfigManager().isChatCommandEnabled()) {
            return;
        }

        // The chat event is asynchronous, so this handler runs off the main server thread and only
        // reads values here.
        Player player = event.getPlayer();
        String message = event.getMessage();
        String prefix = plugin.getConfigManager().getChatCommandPrefix();

        // Check if message starts with prefix (case-insensitive)
        if (!message.toLowerCase().startsWith(prefix.toLowerCase())) {
            return;
        }

        // Cancel chat broadcast
        event.setCancelled(true);

        // Extract instruction
        String instruction = message.substring(prefix.length()).trim();

        // A bare prefix leaves nothing after trimming: with prefix "!ai", the message "!ai   "
        // gives an empty instruction and only the usage hint is sent.
        if (instruction.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getPrefix() +
                    plugin.getConfigManager().colorize("&cBitte gib einen Befehl ein: &e/" + prefix + " <dein wunsch>"));
            return;
        }

        // Check if physical item is required
        if (plugin.getConfigManager().chatRequireItemInHand()) {
            // In this mode the main-hand item itself must be a Voice Command Block; holding one
            // elsewhere does not count.
            ItemStack item = player.getInventory().getItemInMainHand();

            // Check if it's a Voice Command Block
            if (!plugin.getItemManager().isVoiceCommandBlock(item)) {
                player.sendMessage(plugin.getConfigManager().getPrefix() +
                        plugin.getConfigManager().getMessage("chat_command_no_item"));
                return;
            }

            // Check cooldown for the held item (if enabled)
            if (plugin.getConfigManager().isCooldownEnabled() && plugin.getConfigManager().chatUseCooldown()) {
                // A refused cooldown stops processing silently here. The chat line is already
                // cancelled, so nothing reaches other players.
                if (!plugin.getCooldownManager().canUse(player, item)) {
                    return;
                }
            }
        } else {
            // No item required, but apply cooldown if enabled and item exists
            if (plugin.getConfigManager().isCooldownEnabled() && plugin.getConfigManager().chatUseCooldown()) {
                // Without the item requirement the held block may be absent; a null item skips the
                // cooldown check entirely instead of blocking the command.
                ItemStack item = plugin.getItemManager().getHeldVoiceCommandItem(player);
                if (item != null && !plugin.getCooldownManager().canUse(player, item)) {
                    return;
                }
            }
        }

        // Debug logging
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[Chat Command] " + player.getName() + ": " + instruction);
        }

        // The processing notice goes out before the request starts, so the player gets feedback
        // while the AI call is pending.
        player.sendMessage(plugin.getConfigManager().getPrefix() +
                plugin.getConfigManager().getMessage("chat_command_processing"));

        // The use is counted on the block held now, even if another is held when the answer arrives
        UUID itemId = plugin.getItemManager().getItemId(plugin.getItemManager().getHeldVoiceCommandItem(player));

        // Build AIRequest manually to include instruction
        AIRequest request = AIRequest.builder()
                .playerId(player.getUniqueId())
                .playerName(player.getName())
                .worldName(player.getWorld().getName())
                .location(player.getLocation())
                .voiceCommand(instruction)
                .timestamp(System.currentTimeMillis())
                .build();

        // The completion callback may run on any thread. runTask moves the response handling onto
        // the main server thread before touching the player or the world.
        plugin.getAiManager().processRequest(request)
                .thenAccept(response -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        handleResponse(player, response);

                        // Track item usage for cooldown
                        if (response != null && response.isSuccess() &&
                                plugin.getConfigManager().isCooldownEnabled() &&
                                plugin.getConfigManager().chatUseCooldown()) {
                            // Usage is counted only for successful responses, and against the
                            // itemId captured before the request.
                            plugin.getCooldownManager().incrementUsage(player, itemId);
                        }
                    });
                });
    }

    /**
     * A null response is treated like a failure and reported with a generic "Unknown error" text.
     */
    private void handleResponse(Player player, AIResponse response) {
        if (response == null || !response.isSuccess()) {
            String error = response != null ? response.getError() : "Unknown error";
            player.sendMessage(plugin.getConfigManager().getPrefix() +
                    plugin.getConfigManager().colorize("&cFehler: " + error));
            return;
        }

        // Execute the actions
        plugin.getActionExecutor().executeResponse(player, response);
    }
}
