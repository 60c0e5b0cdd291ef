/*
 * Executes two player-only commands. /vcdebug sends its arguments straight to the AI manager and
 * runs the returned actions. Every other command routed here goes to the admin handler. That
 * handler opens the GUI by default and offers "reload" and "debug" subcommands. Every path returns
 * true, so Bukkit never prints its usage text.
 */
package com.brireria.agent.command;

import com.brireria.agent.VoiceCommandAgent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VoiceCommandCommand implements CommandExecutor {

    private final VoiceCommandAgent plugin;

    public VoiceCommandCommand(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are rejected before any dispatch, so the console can use neither
        // command.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // /vcdebug - Quick debug command for testing
        if (command.getName().equalsIgnoreCase("vcdebug")) {
            return handleDebugCommand(player, args);
        }

        // Handle /vcmd commands
        return handleMainCommand(player, args);
    }

    private boolean handleMainCommand(Player player, String[] args) {
        if (!player.hasPermission("voicecommand.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no_permission"));
            return true;
        }

        // No arguments - open GUI
        if (args.length == 0) {
            plugin.getGuiManager().openMainMenu(player);
            return true;
        }

        // Handle subcommands
        if (args[0].equalsIgnoreCase("reload")) {
            // The config is reloaded first and the AI provider second, so the provider reload runs
            // after the new values are loaded.
            plugin.getConfigManager().reload();
            plugin.getAiManager().reloadProvider();
            player.sendMessage(plugin.getConfigManager().getMessage("prefix") + "§aConfiguration reloaded!");
            return true;
        }

        if (args[0].equalsIgnoreCase("debug")) {
            // Flips the current flag and writes the opposite value to the "debug" key, then saves
            // the config to disk.
            boolean current = plugin.getConfigManager().isDebugEnabled();
            plugin.getConfig().set("debug", !current);
            plugin.saveConfig();
            player.sendMessage(plugin.getConfigManager().getMessage("prefix") +
                plugin.getConfigManager().getMessage("debug_mode").replace("{status}", !current ? "enabled" : "disabled"));
            return true;
        }

        // Unknown subcommand - open GUI
        plugin.getGuiManager().openMainMenu(player);
        return true;
    }

    private boolean handleDebugCommand(Player player, String[] args) {
        if (!player.hasPermission("voicecommand.debug")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no_permission"));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage("§cUsage: /vcdebug <instruction>");
            return true;
        }

        // Arguments are rejoined with single spaces: ["give","me","wood"] becomes "give me wood".
        String instruction = String.join(" ", args);

        player.sendMessage(plugin.getConfigManager().getMessage("ai_processing"));

        // The callback either executes the result's actions or puts its error text into the
        // ai_error message.
        plugin.getAiManager().processVoiceCommand(player, instruction, result -> {
            if (result.isSuccess()) {
                plugin.getActionExecutor().executeActions(player, result.getActions());
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("ai_error")
                        .replace("{error}", result.getError()));
            }
        });

        return true;
    }
}
