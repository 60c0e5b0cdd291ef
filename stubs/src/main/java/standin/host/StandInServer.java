// Stand-in for the Paper server that loads the plug-in: one server folder, one world, one player who
// acts by typed lines (the console host), and Simple Voice Chat's service. Not the real server.
package standin.host;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.StreamHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import standin.ai.AiServices;

/**
 * Builds one server around a folder, one world and one player, registers the voice chat service,
 * loads the plug-in from plugin.yml, and turns each typed line into a player action or a printout
 * of state. Game actions are handed to the scheduler's callOnMain, while chat, speech and block
 * lookups run on the calling thread; main reads standard input until "stop" or its end.
 */
public class StandInServer {
    private final Server server;
    private final World world = new World("world");
    private final Player player;
    private final VoiceChat voiceChat = new VoiceChat();
    private final PrintStream out;
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.out = out;
        this.server = new Server(folder);
        Bukkit.setServer(server);
        this.player = new Player(UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve",
                new Location(world, 0.5, 64, 0.5), message -> out.println("» " + ChatColor.stripColor(message)));
        server.addPlayer(player);
        server.getServicesManager().register(BukkitVoicechatService.class, voiceChat);
        installVoskModel(folder);
    }

    /**
     * Unpacks the small English Vosk model from the aar named by -Dstandin.voskModelAar into the
     * folder the plug-in looks in, since the model can't be downloaded here.
     */
    private static void installVoskModel(File folder) {
        String aar = System.getProperty("standin.voskModelAar");
        Path target = folder.toPath().resolve("plugins/VoiceCommandAgent/vosk-models/vosk-model-small-en-us-0.15");
        if (aar == null || Files.isDirectory(target.resolve("am"))) {
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().startsWith("assets/model-en-us/")) {
                    Path file = target.resolve(entry.getName().substring("assets/model-en-us/".length()));
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not unpack the Vosk model from " + aar, e);
        }
    }

    public Player getPlayer() {
        return player;
    }

    public World getWorld() {
        return world;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Loads the plug-in named by plugin.yml on the class path and enables it on the main thread. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enablePlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), server);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        // Only each command's name and aliases are read, while Paper also takes its description,
        // usage and permission from plugin.yml.
        commands.forEach((name, command) -> server.registerCommand(new PluginCommand(name,
                (List<String>) command.getOrDefault("aliases", List.of()), plugin)));
        server.getPluginManager().addPlugin(plugin);
        server.getScheduler().callOnMain(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** Runs one typed line as the player; false once the line was "stop". */
    public boolean handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "click" -> onMain(() -> click(Integer.parseInt(words[1])));
            case "close" -> onMain(player::closeInventory);
            // Speech runs on the console thread and blocks for the clip's length, so microphone
            // listeners run there rather than on the voice chat's network thread.
            case "say" -> voiceChat.say(player.getUniqueId(), new File(line.trim().substring(4).trim()));
            case "craft" -> onMain(this::craft);
            case "enderchest" -> onMain(() -> {
                player.getEnderChest().addItem(player.getInventory().getItemInMainHand().clone());
                player.getInventory().setItemInMainHand(null);
                player.openInventory(player.getEnderChest());
                player.closeInventory();
            });
            case "take" -> onMain(() -> {
                Inventory chest = player.getEnderChest();
                for (int slot = 0; slot < chest.getSize(); slot++) {
                    if (chest.getItem(slot) != null && player.getInventory().getItem(0) == null) {
                        player.getInventory().setItemInMainHand(chest.getItem(slot));
                        chest.setItem(slot, null);
                    }
                }
            });
            case "inv" -> onMain(this::printInventory);
            case "world" -> onMain(this::printWorld);
            case "block" -> out.println("block: " + world.getBlockAt(Integer.parseInt(words[1]),
                    Integer.parseInt(words[2]), Integer.parseInt(words[3])).getType());
            case "op", "deop" -> {
                player.setOp(words[0].equals("op"));
                out.println(player.isOp() ? "Steve is now an operator" : "Steve is no longer an operator");
            }
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "stop" -> {
                stop();
                return false;
            }
            default -> {
                if (line.startsWith("/")) {
                    onMain(() -> Bukkit.dispatchCommand(player, line.substring(1)));
                } else {
                    chat(line);
                }
            }
        }
        return true;
    }

    /** Chat is fired off the main thread, as the network thread does; shown when not cancelled. */
    public void chat(String message) {
        // Unlike Paper, which formats the message and sends it to each recipient, this prints the
        // original text, so a listener's change to the message is not shown.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            out.println("<" + player.getName() + "> " + message);
        }
    }

    /** A click the plug-in leaves uncancelled picks the item up, as in the game. */
    private void click(int slot) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            out.println("No inventory is open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, open, slot);
        server.getPluginManager().callEvent(event);
        // An uncancelled click moves the stack straight into the player's inventory, whereas in
        // the game it goes onto the cursor.
        if (!event.isCancelled() && slot < open.getSize() && open.getItem(slot) != null) {
            player.getInventory().addItem(open.getItem(slot));
            open.setItem(slot, null);
        }
    }

    /** Lays out the first registered shaped recipe on a crafting grid and takes its result. */
    private void craft() {
        ShapedRecipe recipe = (ShapedRecipe) server.getRecipes().stream().filter(ShapedRecipe.class::isInstance)
                .findFirst().orElse(null);
        if (recipe == null) {
            out.println("No recipe is registered");
            return;
        }
        CraftingInventory grid = new CraftingInventory();
        String[] rows = recipe.getShape();
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                Material material = recipe.getIngredientMap().get(rows[row].charAt(column));
                if (material != null) {
                    grid.setItem(row * 3 + column, new ItemStack(material));
                }
            }
        }
        CraftItemEvent event = new CraftItemEvent(recipe, grid, player);
        server.getPluginManager().callEvent(event);
        // The grid keeps all its ingredients, unlike the game, where taking the result uses one of
        // each.
        if (!event.isCancelled()) {
            player.getInventory().addItem(recipe.getResult());
        }
        out.println("Crafted; ingredients left on the grid: "
                + java.util.Arrays.stream(grid.getMatrix()).filter(java.util.Objects::nonNull).count());
    }

    private void printInventory() {
        out.println("main hand: " + player.getInventory().getItemInMainHand().describe());
        out.println("off hand: " + player.getInventory().getItemInOffHand().describe());
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                out.println("slot " + slot + ": " + contents[slot].describe());
            }
        }
        for (ItemStack item : player.getEnderChest().getContents()) {
            if (item != null) {
                out.println("ender chest: " + item.describe());
            }
        }
    }

    private void printWorld() {
        out.println("time: " + world.getTime() + ", storm: " + world.hasStorm() + ", thunder: " + world.isThundering());
        out.println("player at " + player.getLocation() + ", effects: " + player.getActivePotionEffects());
        out.println("blocks set: " + world.getBlockCount());
        world.getEntities().forEach(entity -> out.println("entity " + entity.getType() + " at " + entity.getLocation()));
    }

    private void onMain(Runnable task) throws Exception {
        server.getScheduler().callOnMain(task);
    }

    /** Disables the plug-in and stops the server's threads. */
    public void stop() throws Exception {
        if (plugin != null && plugin.isEnabled()) {
            onMain(() -> server.getPluginManager().disablePlugin(plugin));
        }
        server.getScheduler().shutdown();
    }

    /** Log lines as "[time LEVEL] [logger] message". */
    public static void installLogFormat(PrintStream out) {
        Logger root = Logger.getLogger("");
        for (java.util.logging.Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        // A StreamHandler of its own, since ConsoleHandler.setOutputStream would close System.err.
        StreamHandler handler = new StreamHandler(out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + record.getLevel()
                        + "] [" + record.getLoggerName() + "] " + formatMessage(record) + System.lineSeparator()
                        + (record.getThrown() == null ? "" : record.getThrown() + System.lineSeparator());
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        root.addHandler(handler);
    }

    /** The console host: java standin.host.StandInServer [server folder]. */
    public static void main(String[] args) throws Exception {
        installLogFormat(System.out);
        AiServices.start();
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        host.enablePlugin();
        System.out.println("Steve joined the game. Type /vcmd, chat lines, click N, close, say FILE, craft, "
                + "enderchest, take, inv, world, block X Y Z, op, deop, wait MS or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!host.handle(line)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Could not run \"" + line + "\": " + e);
            }
        }
        host.stop();
        System.exit(0);
    }
}
