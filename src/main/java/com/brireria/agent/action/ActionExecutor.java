/*
 * Turns an AI response into in-game effects for one player: the optional message is sent first,
 * then each action is dispatched by its lowercased type name to a handler. Handlers read loosely
 * typed parameters through stringParam, intParam and doubleParam, which fall back to defaults on
 * missing or unparsable values, and most reject unknown items, blocks and entities with a chat
 * message. Structures come from .schem or .schematic files in the plugin's schematic folder and
 * are pasted through WorldEdit commands, with a built-in small house as fallback for a few names.
 * Actions act on the calling player or that player's current world.
 */
package com.brireria.agent.action;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.AIAction;
import com.brireria.agent.data.AIResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ActionExecutor {
    private final VoiceCommandAgent plugin;

    public ActionExecutor(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }

    public void executeResponse(Player player, AIResponse response) {
        // The message is colorized and sent before any action runs; null or empty messages are
        // skipped.
        if (response.getMessage() != null && !response.getMessage().isEmpty()) {
            player.sendMessage(plugin.getConfigManager().colorize(response.getMessage()));
        }

        if (response.getActions() != null) {
            executeActions(player, response.getActions());
        }
    }

    public void executeActions(Player player, List<AIAction> actions) {
        for (AIAction action : actions) {
            executeAction(player, action);
        }
    }

    private void executeAction(Player player, AIAction action) {
        // Matching ignores case, so "GIVE_ITEM" selects the same handler as "give_item"; unknown
        // types are only logged and the loop goes on with the remaining actions.
        switch (action.getType().toLowerCase(Locale.ROOT)) {
            case "give_item" -> executeGiveItem(player, action.getParameters());
            case "run_command" -> executeRunCommand(player, action.getParameters());
            case "teleport" -> executeTeleport(player, action.getParameters());
            case "build_structure" -> executeBuildStructure(player, action.getParameters());
            case "spawn_entity" -> executeSpawnEntity(player, action.getParameters());
            case "set_block" -> executeSetBlock(player, action.getParameters());
            case "send_message" -> executeSendMessage(player, action.getParameters());
            case "apply_effect" -> executeApplyEffect(player, action.getParameters());
            case "set_time" -> executeSetTime(player, action.getParameters());
            case "set_weather" -> executeSetWeather(player, action.getParameters());
            default -> plugin.getLogger().warning("Unknown action type: " + action.getType());
        }
    }

    private void executeGiveItem(Player player, Map<String, Object> params) {
        String itemName = stringParam(params, "item", "stone");
        int amount = intParam(params, "amount", 1);

        // matchMaterial receives the name already trimmed and lowercased by stringParam.
        Material material = Material.matchMaterial(itemName);
        if (material == null) {
            player.sendMessage(plugin.getConfigManager().colorize("&cUnbekanntes Item: " + itemName));
            return;
        }

        // The amount is clamped to 1..64: 100 gives 64, while 0 or -3 gives 1.
        player.getInventory().addItem(new ItemStack(material, Math.max(1, Math.min(64, amount))));
    }

    private void executeRunCommand(Player player, Map<String, Object> params) {
        String command = stringParam(params, "command", "");
        if (!command.isBlank()) {
            // The command is dispatched with the player as sender; it is trimmed and fully
            // lowercased first, which also lowercases its arguments.
            Bukkit.dispatchCommand(player, command.trim().toLowerCase(Locale.ROOT));
        }
    }

    private void executeTeleport(Player player, Map<String, Object> params) {
        // Each missing or unparsable coordinate falls back to the player's current value, e.g.
        // only "y": 100 moves the player straight up or down; the new Location has yaw and pitch
        // 0.
        double x = doubleParam(params, "x", player.getLocation().getX());
        double y = doubleParam(params, "y", player.getLocation().getY());
        double z = doubleParam(params, "z", player.getLocation().getZ());

        player.teleport(new Location(player.getWorld(), x, y, z));
    }

    private void executeBuildStructure(Player player, Map<String, Object> params) {
        String structure = stringParam(params, "structure", "");
        if (structure.isBlank()) {
            player.sendMessage(plugin.getConfigManager().colorize("&cKeine Struktur angegeben."));
            return;
        }

        // A schematic file takes priority over the built-in house, so a file named house.schem
        // replaces the fallback.
        File schematicFile = findSchematicFile(structure);
        if (schematicFile != null) {
            // Only checks that a plugin named WorldEdit is loaded.
            if (Bukkit.getPluginManager().getPlugin("WorldEdit") == null) {
                player.sendMessage(plugin.getConfigManager().colorize("&cZum Einfuegen von Schematics wird WorldEdit benoetigt."));
                return;
            }

            // Load must come before paste, since the paste uses the clipboard that the load
            // command fills.
            Bukkit.dispatchCommand(player, "schematic load " + schematicFile.getAbsolutePath());
            Bukkit.dispatchCommand(player, "paste -a");
            return;
        }

        // Names arrive lowercased, so "Haus" also matches.
        if ("house".equals(structure) || "haus".equals(structure)
            || "hut".equals(structure) || "huette".equals(structure)) {
            buildSmallHouse(player);
        } else {
            player.sendMessage(plugin.getConfigManager().colorize("&cSchematic nicht gefunden: " + structure));
        }
    }

    private void executeSpawnEntity(Player player, Map<String, Object> params) {
        String entityTypeStr = stringParam(params, "entity", "pig");
        // Clamped to 1..20 spawns, e.g. 50 becomes 20.
        int amount = Math.max(1, Math.min(20, intParam(params, "amount", 1)));

        EntityType entityType;
        try {
            // valueOf needs the enum constant name, so "zombie" works after uppercasing, while an
            // unknown name ends in the chat error.
            entityType = EntityType.valueOf(entityTypeStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            player.sendMessage(plugin.getConfigManager().colorize("&cUnbekannte Entity: " + entityTypeStr));
            return;
        }

        for (int i = 0; i < amount; i++) {
            player.getWorld().spawnEntity(player.getLocation(), entityType);
        }
    }

    private void executeSetBlock(Player player, Map<String, Object> params) {
        String materialName = stringParam(params, "material", "stone");
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            player.sendMessage(plugin.getConfigManager().colorize("&cUnbekannter Block: " + materialName));
            return;
        }

        // Missing coordinates default to the player's block position, so a set_block without
        // coordinates replaces the block at the player's feet.
        int x = intParam(params, "x", player.getLocation().getBlockX());
        int y = intParam(params, "y", player.getLocation().getBlockY());
        int z = intParam(params, "z", player.getLocation().getBlockZ());

        player.getWorld().getBlockAt(x, y, z).setType(material);
    }

    private void executeSendMessage(Player player, Map<String, Object> params) {
        // Unlike stringParam this keeps the original case, so text casing and color codes survive.
        String message = Objects.toString(params.get("message"), "").trim();
        if (!message.isBlank()) {
            player.sendMessage(plugin.getConfigManager().colorize(message));
        }
    }
    
    private void executeApplyEffect(Player player, Map<String, Object> params) {
        String effectName = stringParam(params, "effect", "speed");
        // 200 ticks are 10 seconds at 20 ticks per second; amplifier 1 is level II because
        // amplifiers start at 0.
        int duration = intParam(params, "duration", 200); // Ticks
        int amplifier = intParam(params, "amplifier", 1);
        
        PotionEffectType effectType = PotionEffectType.getByName(effectName.toUpperCase(Locale.ROOT));
        // Unknown effect names are ignored without telling the player.
        if (effectType != null) {
            player.addPotionEffect(new PotionEffect(effectType, duration, amplifier));
        }
    }
    
    private void executeSetTime(Player player, Map<String, Object> params) {
        Object timeObj = params.get("time");
        long time;
        
        if (timeObj instanceof String) {
            // Day maps to 1000 and night to 13000; any other string must parse as a whole number,
            // and anything else, including a missing time, leaves the world time unchanged.
            String timeStr = ((String) timeObj).toLowerCase(Locale.ROOT);
            if ("day".equals(timeStr) || "tag".equals(timeStr)) {
                time = 1000L;
            } else if ("night".equals(timeStr) || "nacht".equals(timeStr)) {
                time = 13000L;
            } else {
                try {
                    time = Long.parseLong(timeStr);
                } catch (NumberFormatException exception) {
                    return;
                }
            }
        } else if (timeObj instanceof Number) {
            // Fractional numbers are truncated, e.g. 6000.9 becomes 6000.
            time = ((Number) timeObj).longValue();
        } else {
            return;
        }
        
        player.getWorld().setTime(time);
    }
    
    private void executeSetWeather(Player player, Map<String, Object> params) {
        String weather = stringParam(params, "weather", "clear");
        World world = player.getWorld();
        
        // Storm and thunder are set together in each case; unrecognized values leave the weather
        // as it is.
        if ("clear".equals(weather) || "sun".equals(weather) || "sonne".equals(weather)) {
            world.setStorm(false);
            world.setThundering(false);
        } else if ("rain".equals(weather) || "regen".equals(weather)) {
            world.setStorm(true);
            world.setThundering(false);
        } else if ("thunder".equals(weather) || "gewitter".equals(weather)) {
            world.setStorm(true);
            world.setThundering(true);
        }
    }

    private File findSchematicFile(String structure) {
        File schematicFolder = new File(plugin.getDataFolder(), "schematic");
        // If the folder is missing and cannot be created, no lookup happens and the caller falls
        // back to the built-in structures.
        if (!schematicFolder.exists() && !schematicFolder.mkdirs()) {
            return null;
        }

        // .schem is tried before .schematic, so when both exist the .schem file is used.
        for (String extension : new String[]{".schem", ".schematic"}) {
            File file = new File(schematicFolder, structure + extension);
            // A name such as "../config" resolves outside the folder and is rejected before the
            // file check.
            if (isInsideFolder(schematicFolder, file) && file.isFile()) {
                return file;
            }
        }

        return null;
    }

    private boolean isInsideFolder(File folder, File file) {
        try {
            Path base = folder.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            // Canonical paths resolve ".." and symbolic links before the prefix comparison; a
            // target equal to the folder itself is rejected, and a path that cannot be resolved
            // counts as outside.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException exception) {
            return false;
        }
    }

    private void buildSmallHouse(Player player) {
        // The base lies 4 blocks along the view direction, including its vertical part, so looking
        // down places the house lower.
        Location base = player.getLocation().add(player.getLocation().getDirection().normalize().multiply(4));
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();
        World world = player.getWorld();

        // Floor at baseY and roof at baseY + 4, each covering 5x5 blocks.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                world.getBlockAt(baseX + x, baseY, baseZ + z).setType(Material.OAK_PLANKS);
                world.getBlockAt(baseX + x, baseY + 4, baseZ + z).setType(Material.OAK_PLANKS);
            }
        }

        // Walls fill the perimeter of layers 1 to 3; corners are set twice, and interior blocks
        // are left as they were.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 5; x++) {
                world.getBlockAt(baseX + x, baseY + y, baseZ).setType(Material.OAK_PLANKS);
                world.getBlockAt(baseX + x, baseY + y, baseZ + 4).setType(Material.OAK_PLANKS);
            }
            for (int z = 0; z < 5; z++) {
                world.getBlockAt(baseX, baseY + y, baseZ + z).setType(Material.OAK_PLANKS);
                world.getBlockAt(baseX + 4, baseY + y, baseZ + z).setType(Material.OAK_PLANKS);
            }
        }

        // Clears a two-block-high doorway in the middle of the wall at baseZ.
        world.getBlockAt(baseX + 2, baseY + 1, baseZ).setType(Material.AIR);
        world.getBlockAt(baseX + 2, baseY + 2, baseZ).setType(Material.AIR);
    }

    private String stringParam(Map<String, Object> params, String key, String defaultValue) {
        Object value = params.get(key);
        // Every string parameter is trimmed and lowercased, so handlers compare against lowercase
        // literals; non-string values are turned into text first.
        return value == null ? defaultValue : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
    }

    private int intParam(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        // Numbers are truncated, so 3.9 gives 3, while the string "3.9" fails parseInt and yields
        // the default.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    private double doubleParam(Map<String, Object> params, String key, double defaultValue) {
        Object value = params.get(key);
        // Accepts numbers directly or numeric strings such as "12.5"; any other text yields the
        // default.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? defaultValue : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }
}
