// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** One server: its folder, players, worlds, commands, recipes, plug-ins and scheduler. */
public class Server {
    private final File worldContainer;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Recipe> recipes = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * This returns the live player list, whereas Bukkit hands out an unmodifiable view.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return players;
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public boolean addRecipe(Recipe recipe) {
        return recipes.add(recipe);
    }

    public List<Recipe> getRecipes() {
        return recipes;
    }

    /** Registers a command under its name and aliases. */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Unlike Bukkit, this stub checks no command permission and returns the executor's own result,
     * where Bukkit returns true for any command it finds. It sends no usage message when the
     * executor returns false, and it reports a disabled plug-in's command as unknown instead of
     * failing.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        List<String> words = new ArrayList<>(Arrays.asList(commandLine.trim().replaceFirst("^/", "").split("\\s+")));
        String label = words.remove(0);
        PluginCommand command = getCommand(label);
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, label, words.toArray(new String[0]));
    }
}
