/*
 * Creates and recognises Voice Command Block items. An item counts as one exactly when its
 * persistent data holds a string under the plugin's "voice_item_id" key. Creation writes a fresh
 * UUID there, sets the name, lore, optional glow and item meta from config, and saves a database
 * record under the same UUID. The constructor registers a shaped recipe whose result is one such
 * item. The lookup helpers read the tag back, and updateItemLore rebuilds the lore from stored use
 * counts and cooldown.
 */
package com.brireria.agent.item;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.VoiceCommandItem;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemManager {
    private final VoiceCommandAgent plugin;
    /**
     * The key is scoped to this plugin, and the presence of a string value under it is the only
     * test isVoiceCommandBlock applies.
     */
    private final NamespacedKey itemIdKey;

    public ItemManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        // The key must exist before registerCraftingRecipe runs, because the recipe result is
        // built by createVoiceCommandBlock, which writes this key.
        this.itemIdKey = new NamespacedKey(plugin, "voice_item_id");

        // Register crafting recipe if enabled
        registerCraftingRecipe();
    }

    /**
     * Register the crafting recipe if conditions are met
     */
    private void registerCraftingRecipe() {
        // Registration stops if crafting is off. It also stops if crafting without cooldown is
        // disallowed and the cooldown system is off. If either of those two settings is on,
        // registration continues.
        if (!plugin.getConfigManager().isCraftingEnabled()) {
            plugin.getLogger().info("Crafting recipe disabled in config");
            return;
        }

        // Check if cooldowns are enabled OR if crafting should work anyway
        if (!plugin.getConfigManager().getAllowCraftingWithoutCooldown() &&
                !plugin.getConfigManager().isCooldownEnabled()) {
            plugin.getLogger().info("Crafting recipe disabled (cooldown system disabled)");
            return;
        }

        try {
            // The recipe result is a real item with a random owner, so this call also saves a
            // database record for its id.
            ItemStack result = createVoiceCommandBlock(UUID.randomUUID());
            if (result == null) {
                plugin.getLogger().warning("Failed to create Voice Command Block for recipe");
                return;
            }

            NamespacedKey recipeKey = new NamespacedKey(plugin, "voice_command_block");
            ShapedRecipe recipe = new ShapedRecipe(recipeKey, result);

            // Get crafting shape from config
            List<String> shape = plugin.getConfigManager().getCraftingShape();
            // Exactly three row strings are required because they are passed one by one to
            // ShapedRecipe.shape. The characters used in them are bound to materials only for 'N'
            // and 'S' below.
            if (shape.size() != 3) {
                plugin.getLogger().warning("Invalid crafting shape in config (must be 3 rows)");
                return;
            }

            recipe.shape(shape.get(0), shape.get(1), shape.get(2));

            // Get materials from config
            String materialN = plugin.getConfigManager().getCraftingMaterial("N");
            String materialS = plugin.getConfigManager().getCraftingMaterial("S");

            // matchMaterial returns null for names it does not recognise, and that case is logged
            // and aborts registration.
            Material matN = Material.matchMaterial(materialN);
            Material matS = Material.matchMaterial(materialS);

            if (matN == null || matS == null) {
                plugin.getLogger().warning("Invalid crafting materials in config: N=" + materialN + ", S=" + materialS);
                return;
            }

            recipe.setIngredient('N', matN);
            recipe.setIngredient('S', matS);

            // Any exception from building or adding the recipe is caught below and logged, so the
            // constructor still completes.
            Bukkit.addRecipe(recipe);
            plugin.getLogger().info("Registered Voice Command Block crafting recipe: " + materialN + " + " + materialS);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register crafting recipe: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Create a new Voice Command Block item
     */
    public ItemStack createVoiceCommandBlock(UUID ownerId) {
        // Try to match material, fallback to COMMAND_BLOCK if invalid
        String materialName = plugin.getConfigManager().getItemMaterial();
        // An unknown material name falls back to COMMAND_BLOCK, with a warning, instead of
        // failing.
        Material material = Material.matchMaterial(materialName);

        ItemStack item = material == null ? null : new ItemStack(material);
        if (item == null) {
            plugin.getLogger().warning("Invalid item material in config: " + materialName + ", using COMMAND_BLOCK");
            item = new ItemStack(Material.COMMAND_BLOCK);
        }
        ItemMeta meta = item.getItemMeta();

        // A null meta returns null before any tag is written or database record saved, so callers
        // must handle null.
        if (meta == null) {
            return null;
        }

        // Set persistent data for item identification
        UUID itemId = UUID.randomUUID();
        meta.getPersistentDataContainer().set(itemIdKey, PersistentDataType.STRING, itemId.toString());

        // Set display name
        String displayName = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfigManager().getItemDisplayName());
        meta.setDisplayName(displayName);

        // Set lore
        List<String> loreTemplate = plugin.getConfigManager().getItemLore();
        // Placeholders are replaced before colour translation, with zero uses and a ready status.
        // For example, "&7Uses: {session_uses}/{session_max}" with a configured value of 5 becomes
        // "&7Uses: 0/5" and then gets its '&' codes translated.
        List<String> lore = loreTemplate.stream()
                .map(line -> ChatColor.translateAlternateColorCodes('&', line
                        .replace("{session_uses}", "0")
                        .replace("{session_max}", String.valueOf(plugin.getConfigManager().getSessionUses()))
                        .replace("{total_uses}", "0")
                        .replace("{total_max}", String.valueOf(plugin.getConfigManager().getTotalUses()))
                        .replace("{cooldown_status}", "§aReady")))
                .collect(Collectors.toList());
        meta.setLore(lore);

        // Add glow if enabled
        if (plugin.getConfigManager().getItemEnchantedGlow()) {
            // Look the enchantment up by name for compatibility
            Enchantment enchantment = Enchantment.getByName("DURABILITY");

            if (enchantment == null) {
                // Fall back to the alternative enchantment name
                enchantment = Enchantment.getByName("UNBREAKING");
            }

            if (enchantment != null) {
                meta.addEnchant(enchantment, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }

        // getItemMeta returns a copy, so the edited meta only takes effect once written back here.
        item.setItemMeta(meta);

        // Create in database
        VoiceCommandItem itemData = new VoiceCommandItem(
                itemId, ownerId, 0, 0, 0L, System.currentTimeMillis(), false);
        // Stores a record under the same itemId that was written into the tag, with the owner and
        // the current time, so later lookups by tag find it.
        plugin.getDatabaseManager().saveItem(itemData);

        return item;
    }

    /**
     * Check if an item is a Voice Command Block
     */
    public boolean isVoiceCommandBlock(ItemStack item) {
        // Null items and items without meta are never blocks. Checking hasItemMeta first avoids
        // building meta just to test it.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(itemIdKey, PersistentDataType.STRING);
    }

    /**
     * Get the UUID from a Voice Command Block item
     */
    public UUID getItemId(ItemStack item) {
        // Returns null both for items that are not blocks and for tags that do not parse as a
        // UUID.
        if (!isVoiceCommandBlock(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String idString = meta.getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);

        try {
            return UUID.fromString(idString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Update the lore of a Voice Command Block
     */
    public void updateItemLore(ItemStack item, VoiceCommandItem itemData) {
        // Changes the given stack in place. The lore is a snapshot and keeps its cooldown text
        // until this method runs again.
        if (!isVoiceCommandBlock(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        // Calculate cooldown string
        long cooldownRemaining = itemData.getCooldownUntil() - System.currentTimeMillis();
        String cooldownText;
        if (cooldownRemaining > 0) {
            cooldownText = "§c" + formatTime(cooldownRemaining);
        } else {
            cooldownText = "§aReady";
        }

        // Update lore
        List<String> loreTemplate = plugin.getConfigManager().getItemLore();
        List<String> lore = loreTemplate.stream()
                .map(line -> ChatColor.translateAlternateColorCodes('&', line
                        .replace("{session_uses}", String.valueOf(itemData.getSessionUses()))
                        .replace("{session_max}", String.valueOf(plugin.getConfigManager().getMaxSessionUses()))
                        .replace("{total_uses}", String.valueOf(itemData.getTotalUses()))
                        .replace("{total_max}", String.valueOf(plugin.getConfigManager().getMaxTotalUses()))
                        .replace("{cooldown_status}", cooldownText)))
                .collect(Collectors.toList());
        meta.setLore(lore);

        item.setItemMeta(meta);
    }

    /**
     * Format time in a human-readable format
     */
    private String formatTime(long millis) {
        // Integer division truncates each unit. 3,725,000 ms becomes 3725 s, 62 min and 1 h,
        // giving "1h 2m". 59,999 ms gives "59s". Only the two largest nonzero units are shown.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Check if a player has a Voice Command Block in their hand
     */
    public boolean hasVoiceCommandItem(Player player) {
        // Holding a block in either hand is enough.
        return isVoiceCommandBlock(player.getInventory().getItemInMainHand()) ||
                isVoiceCommandBlock(player.getInventory().getItemInOffHand());
    }

    /**
     * Get the Voice Command Block from player's hand
     */
    public ItemStack getHeldVoiceCommandItem(Player player) {
        // When both hands hold a block, the main-hand one is returned.
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isVoiceCommandBlock(mainHand)) {
            return mainHand;
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (isVoiceCommandBlock(offHand)) {
            return offHand;
        }

        return null;
    }

    /**
     * Get the Voice Command Block from player's inventory by UUID
     */
    public ItemStack findVoiceCommandItem(Player player, UUID itemId) {
        // Searches the main hand, then the off hand, then every inventory slot, and returns the
        // first stack whose tag equals itemId.
        if (itemId == null) {
            return null;
        }

        // Check main hand
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (itemId.equals(getItemId(mainHand))) {
            return mainHand;
        }

        // Check off hand
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (itemId.equals(getItemId(offHand))) {
            return offHand;
        }

        // Check entire inventory
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots come back as null, and getItemId handles them by returning null, which
            // never equals itemId.
            if (itemId.equals(getItemId(item))) {
                return item;
            }
        }

        return null;
    }
}
