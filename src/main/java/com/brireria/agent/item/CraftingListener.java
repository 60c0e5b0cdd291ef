/*
 * Intercepts crafts whose recipe result is recognised as a Voice Command Block. The normal result
 * is cancelled, one item is taken from each occupied grid slot, and a newly created block is given
 * to the crafter, tied to their UUID.
 */
package com.brireria.agent.item;

import com.brireria.agent.VoiceCommandAgent;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;

public class CraftingListener implements Listener {
    private final VoiceCommandAgent plugin;
    private final ItemManager itemManager;

    public CraftingListener(VoiceCommandAgent plugin, ItemManager itemManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        // The registered recipe's result carries the item-id tag, so checking the recipe result
        // rather than the grid identifies this craft.
        ItemStack result = event.getRecipe().getResult();

        // Check if crafting a Voice Command Block
        if (!itemManager.isVoiceCommandBlock(result)) {
            return;
        }

        // Cancel vanilla crafting
        event.setCancelled(true);

        // Decrease crafting materials
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            // Exactly one item is taken per slot per event, whatever click type triggered the
            // craft.
            if (ingredient != null && ingredient.getType() != Material.AIR) {
                ingredient.setAmount(ingredient.getAmount() - 1);
            }
        }

        // Create a fresh item owned by the player who crafted it
        UUID ownerId = event.getWhoClicked() instanceof Player
                ? ((Player) event.getWhoClicked()).getUniqueId()
                : UUID.randomUUID();

        // When the crafter is not a Player, a random UUID is used as owner. A null result from
        // createVoiceCommandBlock means nothing is added.
        ItemStack voiceBlock = itemManager.createVoiceCommandBlock(ownerId);
        if (voiceBlock != null) {
            event.getWhoClicked().getInventory().addItem(voiceBlock);
        }
    }
}
