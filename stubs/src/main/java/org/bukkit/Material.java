// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), STONE, DIRT, GRASS_BLOCK, SAND, GLASS, OBSIDIAN, OAK_LOG, OAK_PLANKS, BRICKS, TNT,
    COMMAND_BLOCK, CHEST, HOPPER, IRON_BARS, IRON_DOOR, DIAMOND_BLOCK, LIME_WOOL, LIGHT_GRAY_WOOL,
    WATER(false), LAVA(false), WATER_BUCKET, LAVA_BUCKET, BUCKET,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHERITE_INGOT, NETHER_STAR, REDSTONE, COMPARATOR,
    DIAMOND_SWORD, IRON_SWORD, WOODEN_PICKAXE, DIAMOND_PICKAXE, BOOK, ENCHANTED_BOOK, WRITABLE_BOOK,
    PAPER, NAME_TAG, CLOCK, COMPASS, ARROW, ENDER_PEARL, BARRIER, PLAYER_HEAD;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    /** Case-insensitive, with or without the "minecraft:" prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
