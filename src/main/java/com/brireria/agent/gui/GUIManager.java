/*
 * Builds Bukkit chest inventories as clickable menus for the plugin's settings, and turns clicks
 * in them into changes to the plugin config. Each open method fills fixed slots with named items,
 * records the inventory in activeGUIs with a GUISession holding its menu type, and then shows it
 * to the player. A listener can use isCustomGUI or getSession to recognise a menu and then pass
 * the clicked slot to handleClick. Most actions either flip a boolean or ask for chat input
 * through the shared ChatInputHandler. They then write the value with getConfig().set, saveConfig
 * and getConfigManager().reload, in that order, and redraw the menu so its labels show the new
 * values.
 */
package com.brireria.agent.gui;

import com.brireria.agent.VoiceCommandAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Central manager for all GUI interfaces
 */
public class GUIManager {

    private final VoiceCommandAgent plugin;
    /**
     * Maps each open menu inventory to the menu type and player it was built for. Every open
     * method adds an entry and only unregisterGUI removes one, so reopening a menu adds a new
     * inventory key rather than replacing the old one.
     */
    private final Map<Inventory, GUISession> activeGUIs;
    /**
     * One chat prompt handler shared by every text-entry action in all menus; it is created here
     * and registered once as an event listener.
     */
    private final ChatInputHandler chatInputHandler;

    public GUIManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        this.activeGUIs = new HashMap<>();
        this.chatInputHandler = new ChatInputHandler(plugin);

        // Registering the handler with the plugin manager is what makes Bukkit deliver events to
        // it, so it can collect the chat answers that requestInput waits for.
        Bukkit.getPluginManager().registerEvents(chatInputHandler, plugin);
    }

    /**
     * Open main menu for player
     */
    public void openMainMenu(Player player) {
        // A null holder and 27 slots give a three-row chest. The slot index is row*9+column, so
        // slot 22 is row 2, column 4: the middle of the bottom row. The § sequences are Minecraft
        // formatting codes for colour and bold.
        Inventory gui = Bukkit.createInventory(null, 27, "§6§lVoice Command Agent");

        // Command History
        gui.setItem(10, createItem("BOOK", "§e§lCommand History",
            "§7View your recent commands"));

        // Player Stats
        gui.setItem(11, createItem("ENCHANTED_BOOK", "§a§lStatistics",
            "§7View usage stats"));

        // Give Command Block
        gui.setItem(12, createItem("COMMAND_BLOCK", "§d§lGet Command Block",
            "§7Receive a Voice Command Block"));

        // AI Settings
        gui.setItem(13, createItem("COMPARATOR", "§b§lKI Einstellungen",
            "§7Configure AI provider,",
            "§7API keys and models"));

        // Gameplay Settings
        gui.setItem(14, createItem("DIAMOND_SWORD", "§6§lGameplay Settings",
            "§7Configure cooldowns, limits",
            "§7and permissions"));

        // Security Settings
        gui.setItem(15, createItem("IRON_DOOR", "§c§lSecurity Settings",
            "§7Configure whitelist, blacklist",
            "§7and radius limits"));

        // Toggle Debug Mode
        gui.setItem(16, createItem("REDSTONE", "§c§lDebug: " + (plugin.getConfigManager().isDebugMode() ? "§aON" : "§cOFF"),
            "§7Click to toggle debug mode"));

        // Reload Config
        gui.setItem(22, createItem("PAPER", "§6§lReload Config",
            "§7Reload plugin configuration"));

        // The session is stored before the inventory is shown, so a click that arrives right after
        // opening already finds its menu type through getSession.
        activeGUIs.put(gui, new GUISession(GUIType.MAIN_MENU, player));
        player.openInventory(gui);
    }

    /**
     * Open AI settings GUI
     */
    public void openAISettings(Player player) {
        plugin.getLogger().info("[GUI-DEBUG] Creating AI Settings GUI for " + player.getName());
        // Every shown value is read from the config manager when the menu is built, so the labels
        // are a snapshot; after a change, the callers reopen this menu to refresh them.
        Inventory gui = Bukkit.createInventory(null, 27, "§b§lKI Einstellungen");

        // Uppercased only for display; handleProviderClick writes the provider name in lower case.
        String currentProvider = plugin.getConfigManager().getAiProvider().toUpperCase();

        // Provider Selection
        gui.setItem(10, createItem("EMERALD", "§a§lProvider: §e" + currentProvider,
            "§7Click to change AI provider"));

        // API Key (for current provider)
        gui.setItem(12, createItem("NAME_TAG", "§e§lAPI Key",
            "§7Current: §8" + maskApiKey(plugin.getConfigManager().getAiApiKey()),
            "§7Click to set new API key"));

        // Model
        gui.setItem(14, createItem("BOOK", "§d§lModel wählen",
            "§7Current: §e" + plugin.getConfigManager().getAiModel(),
            "§7Click to change model"));

        // Timeout
        gui.setItem(16, createItem("CLOCK", "§6§lRequest Timeout",
            "§7Current: §e" + plugin.getConfigManager().getRequestTimeout() + "s",
            "§7Click to change timeout"));

        // Back Button
        gui.setItem(22, createItem("ARROW", "§7« Back to Main Menu"));

        // The menu type recorded here is what handleClick later switches on to choose
        // handleAISettingsClick.
        activeGUIs.put(gui, new GUISession(GUIType.AI_SETTINGS, player));
        plugin.getLogger().info("[GUI-DEBUG] Opening AI Settings inventory for " + player.getName());
        player.openInventory(gui);
        plugin.getLogger().info("[GUI-DEBUG] AI Settings inventory opened successfully");
    }

    /**
     * Open gameplay settings GUI
     */
    public void openGameplaySettings(Player player) {
        plugin.getLogger().info("[GUI-DEBUG] Creating Gameplay Settings GUI for " + player.getName());
        // 54 slots make six rows, so the back button at slot 49 (row 5, column 4) sits in the
        // middle of the bottom row, like slot 22 in the three-row menus.
        Inventory gui = Bukkit.createInventory(null, 54, "§6§lGameplay Settings");

        // These values are read once because each is used more than once below, to choose both the
        // wool material and the label text.
        boolean cooldownEnabled = plugin.getConfigManager().isCooldownEnabled();
        boolean opAllowed = plugin.getConfigManager().isOpCommandsAllowed();
        String language = plugin.getConfigManager().getLanguage();

        // Cooldown Toggle
        gui.setItem(10, createItem((cooldownEnabled ? "LIME_WOOL" : "LIGHT_GRAY_WOOL"), "§eCooldown: " + (cooldownEnabled ? "§aEnabled" : "§cDisabled"),
            "§7Click to toggle"));

        // Session Uses
        gui.setItem(11, createItem("HOPPER", "§eMax Session Uses",
            "§7Current: §a" + plugin.getConfigManager().getSessionUses(),
            "§7Click to change"));

        // Total Uses
        gui.setItem(12, createItem("CHEST", "§eMax Total Uses",
            "§7Current: §a" + plugin.getConfigManager().getTotalUses(),
            "§7Click to change"));

        // Cooldown Duration
        gui.setItem(13, createItem("CLOCK", "§eCooldown Duration",
            "§7Current: §a" + plugin.getConfigManager().getCooldownDurationMinutes() + " minutes",
            "§7Click to change"));

        // Item Settings
        gui.setItem(19, createItem("DIAMOND", "§eItem Undestroyable",
            "§7Make command block unbreakable",
            "§7Click to toggle"));

        // OP Commands
        gui.setItem(20, createItem((opAllowed ? "LIME_WOOL" : "LIGHT_GRAY_WOOL"), "§eOP Commands: " + (opAllowed ? "§aAllowed" : "§cDenied"),
            "§7Click to toggle"));

        // Build Limits
        gui.setItem(21, createItem("BRICKS", "§eBau-Limit",
            "§7Max blocks: §a" + plugin.getConfigManager().getMaxBuildBlocks(),
            "§7Click to change"));

        // In this six-row menu slot 22 is a setting, not the back button, so handleGameplayClick
        // treats slot 22 as the build radius prompt and uses 49 for back.
        gui.setItem(22, createItem("IRON_BARS", "§eBuild Radius",
            "§7Max radius: §a" + plugin.getConfigManager().getMaxBuildRadius(),
            "§7Click to change"));

        // Token Limits
        gui.setItem(28, createItem("PAPER", "§eToken Limit",
            "§7Max per request: §a" + plugin.getConfigManager().getTokenLimitPerRequest(),
            "§7Click to change"));

        // Slot 29 reuses the CLOCK material of slot 13; the two are told apart only by slot number
        // in handleGameplayClick.
        gui.setItem(29, createItem("CLOCK", "§eMax Execution Time",
            "§7Current: §a" + plugin.getConfigManager().getMaxExecutionTime() + " seconds",
            "§7Click to change"));

        // Language
        gui.setItem(30, createItem("WRITABLE_BOOK", "§eSprache: §a" + formatLanguage(language),
            "§7Aktuell: §a" + language.toUpperCase(),
            "§7Click to switch to " + formatLanguage(getNextLanguage(language))));

        // Back Button
        gui.setItem(49, createItem("ARROW", "§7« Back to Main Menu"));

        // Registered as GAMEPLAY_SETTINGS so its clicks reach handleGameplayClick, whose slot
        // cases match the layout above.
        activeGUIs.put(gui, new GUISession(GUIType.GAMEPLAY_SETTINGS, player));
        plugin.getLogger().info("[GUI-DEBUG] Opening Gameplay Settings inventory for " + player.getName());
        player.openInventory(gui);
    }

    /**
     * Open security settings GUI
     */
    public void openSecuritySettings(Player player) {
        plugin.getLogger().info("[GUI-DEBUG] Creating Security Settings GUI for " + player.getName());
        Inventory gui = Bukkit.createInventory(null, 54, "§c§lSecurity Settings");

        // The lists are read here only to show their sizes; the add and remove actions read them
        // again from the raw config when the chat answer arrives.
        boolean whitelistEnabled = plugin.getConfigManager().isWhitelistEnabled();
        List<String> whitelisted = plugin.getConfigManager().getWhitelistedPlayers();
        List<String> blacklistedCmds = plugin.getConfigManager().getCommandBlacklist();

        // Whitelist Toggle
        gui.setItem(10, createItem((whitelistEnabled ? "LIME_WOOL" : "LIGHT_GRAY_WOOL"), "§eWhitelist: " + (whitelistEnabled ? "§aEnabled" : "§cDisabled"),
            "§7Click to toggle"));

        // Add Player to Whitelist
        gui.setItem(11, createItem("PLAYER_HEAD", "§eWhitelisted Players",
            "§7Count: §a" + whitelisted.size(),
            "§7Click to add player"));

        // Remove Player from Whitelist
        gui.setItem(12, createItem("BARRIER", "§eRemove from Whitelist",
            "§7Click to remove a player"));

        // Command Blacklist
        gui.setItem(19, createItem("COMMAND_BLOCK", "§eBlacklisted Commands",
            "§7Count: §c" + blacklistedCmds.size(),
            "§7Click to add command"));

        // Slots 12 and 20 both show a BARRIER; handleSecurityClick decides whether a player or a
        // command is removed by slot number alone.
        gui.setItem(20, createItem("BARRIER", "§eRemove Command",
            "§7Click to remove a command"));

        // Max Radius from Player
        gui.setItem(28, createItem("COMPASS", "§eMax Radius",
            "§7Current: §a" + plugin.getConfigManager().getMaxRadiusFromPlayer() + " blocks",
            "§7Max distance from player"));

        // Back Button
        gui.setItem(49, createItem("ARROW", "§7« Back to Main Menu"));

        activeGUIs.put(gui, new GUISession(GUIType.SECURITY_SETTINGS, player));
        plugin.getLogger().info("[GUI-DEBUG] Opening Security Settings inventory for " + player.getName());
        player.openInventory(gui);
    }

    /**
     * Open provider selection GUI
     */
    public void openProviderSelection(Player player) {
        // The four provider buttons sit at slots 11, 13, 15 and 17, with gaps between them;
        // handleProviderClick maps these same slots to the lower-case provider names it stores.
        Inventory gui = Bukkit.createInventory(null, 27, "§b§lSelect AI Provider");

        // Uppercased so the comparisons below match however the provider is cased in the config;
        // "openai" and "OpenAI" both mark the OpenAI button as selected.
        String current = plugin.getConfigManager().getAiProvider().toUpperCase();

        // OpenAI
        gui.setItem(11, createItem("EMERALD", "§a§lOpenAI", current.equals("OPENAI") ? "§a§l✔ Currently selected" : "§7Click to select",
            "§7GPT-4, GPT-3.5, Whisper"));

        // Gemini
        gui.setItem(13, createItem("DIAMOND", "§b§lGoogle Gemini", current.equals("GEMINI") ? "§a§l✔ Currently selected" : "§7Click to select",
            "§7Gemini Pro, Gemini Ultra"));

        // OpenRouter
        gui.setItem(15, createItem("ENDER_PEARL", "§5§lOpenRouter", current.equals("OPENROUTER") ? "§a§l✔ Currently selected" : "§7Click to select",
            "§7Fast model routing"));

        // Hugging Face
        gui.setItem(17, createItem("GOLD_INGOT", "§6§lHugging Face", current.equals("HUGGINGFACE") ? "§a§l✔ Currently selected" : "§7Click to select",
            "§7Open source models"));

        // Back Button
        gui.setItem(22, createItem("ARROW", "§7« Back"));

        // Registered as PROVIDER_SELECTION so its clicks go to handleProviderClick rather than the
        // AI settings handler.
        activeGUIs.put(gui, new GUISession(GUIType.PROVIDER_SELECTION, player));
        player.openInventory(gui);
    }

    /**
     * Create item for GUI
     */
    private ItemStack createItem(String material, String name, String... lore) {
        // matchMaterial resolves a name such as "LIME_WOOL" to a Material. An unknown name gives
        // null, and STONE is used instead so the slot still shows an item and the menu still
        // builds.
        Material bukkitMaterial = Material.matchMaterial(material);
        if (bukkitMaterial == null) {
            plugin.getLogger().warning("[GUI] Material not found: " + material + ", using STONE");
            bukkitMaterial = Material.STONE;
        }

        ItemStack item = new ItemStack(bukkitMaterial);
        // getItemMeta returns null for materials without meta, such as AIR; the item then keeps
        // its default name and gets no lore.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is set only when at least one line was passed, so calls such as the back
            // button's createItem("ARROW", name) leave the lore unset.
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            // getItemMeta hands out a copy, so it has to be set back on the item for the name and
            // lore to take effect.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Mask API key for display
     */
    private String maskApiKey(String key) {
        // A null or empty key shows "Not set". Keys of up to 8 characters show only "***", so the
        // first and last four characters shown below never overlap and never reveal the whole key.
        if (key == null || key.isEmpty()) return "Not set";
        if (key.length() <= 8) return "***";
        // Shows the first and last four characters: the 12-character key "abcd1234wxyz" is shown
        // as "abcd...wxyz".
        return key.substring(0, 4) + "..." + key.substring(key.length() - 4);
    }

    /**
     * Handle GUI click
     */
    public void handleClick(Player player, int slot, GUIType type) {
        // Dispatches on the menu type stored in the GUISession, with one case for each GUIType
        // constant. Each handler reads the raw slot index against its own menu's layout.
        switch (type) {
            case MAIN_MENU -> handleMainMenuClick(player, slot);
            case AI_SETTINGS -> handleAISettingsClick(player, slot);
            case GAMEPLAY_SETTINGS -> handleGameplayClick(player, slot);
            case SECURITY_SETTINGS -> handleSecurityClick(player, slot);
            case PROVIDER_SELECTION -> handleProviderClick(player, slot);
        }
    }

    private void handleMainMenuClick(Player player, int slot) {
        plugin.getLogger().info("[GUI-DEBUG] Main menu click - Player: " + player.getName() + ", Slot: " + slot);
        switch (slot) {
            case 10 -> player.sendMessage("§eCommand history coming soon!");
            case 11 -> player.sendMessage("§eStatistics coming soon!");
            // The item is added only when the item manager returns one, but the menu closes in
            // both cases.
            case 12 -> {
                ItemStack item = plugin.getItemManager().createVoiceCommandBlock(player.getUniqueId());
                if (item != null) {
                    player.getInventory().addItem(item);
                    player.sendMessage("§aVoice Command Block given!");
                }
                player.closeInventory();
            }
            case 13 -> {
                plugin.getLogger().info("[GUI-DEBUG] Opening AI Settings for " + player.getName());
                openAISettings(player);
            }
            case 14 -> {
                plugin.getLogger().info("[GUI-DEBUG] Opening Gameplay Settings for " + player.getName());
                openGameplaySettings(player);
            }
            case 15 -> {
                plugin.getLogger().info("[GUI-DEBUG] Opening Security Settings for " + player.getName());
                openSecuritySettings(player);
            }
            case 16 -> {
                // The value read before saving is negated. Reload must run before openMainMenu so
                // the redrawn REDSTONE label reads the new state; the message uses !debug because
                // debug still holds the old value.
                boolean debug = plugin.getConfigManager().isDebugMode();
                plugin.getConfig().set("debug", !debug);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                player.sendMessage("§eDebug: " + (!debug ? "§aON" : "§cOFF"));
                openMainMenu(player);
            }
            // The config manager is reloaded first and the AI provider second, so rebuilding the
            // provider reads the freshly loaded settings.
            case 22 -> {
                plugin.getConfigManager().reload();
                plugin.getAiManager().reloadProvider();
                player.sendMessage("§aConfig reloaded!");
                player.closeInventory();
            }
            // Slots without an action, and clicks on empty slots, are only logged.
            default -> plugin.getLogger().info("[GUI-DEBUG] Unhandled slot " + slot + " clicked by " + player.getName());
        }
    }

    private void handleAISettingsClick(Player player, int slot) {
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[GUI] AI settings click - Player: " + player.getName() + ", Slot: " + slot);
        }
        switch (slot) {
            case 10 -> { // Provider
                // Closing and then opening the provider menu switches screens; the new inventory
                // is registered as PROVIDER_SELECTION.
                player.closeInventory();
                openProviderSelection(player);
            }
            case 12 -> { // API Key
                // The callback runs when the player answers in chat. The key goes under the
                // section of the provider active at that moment: with provider gemini it writes
                // ai.gemini.api_key. reloadProvider follows the config reload so the provider
                // picks up the new key.
                chatInputHandler.requestInput(player, "Enter new API key:", ChatInputHandler.InputType.API_KEY, input -> {
                    String provider = plugin.getConfigManager().getAiProvider();
                    plugin.getConfig().set("ai." + provider + ".api_key", input);
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    plugin.getAiManager().reloadProvider();
                    // runTask defers reopening the menu to the server's main thread on a later
                    // tick, so the inventory is opened from the thread Bukkit expects, whichever
                    // thread delivers the chat answer.
                    Bukkit.getScheduler().runTask(plugin, () -> openAISettings(player));
                });
            }
            case 14 -> { // Model
                // Same flow as the API key: the model name is stored under the current provider's
                // section, ai.<provider>.model, and the provider is rebuilt after the reload.
                chatInputHandler.requestInput(player, "Enter model name (e.g. gpt-4, gemini-pro):", ChatInputHandler.InputType.TEXT, input -> {
                    String provider = plugin.getConfigManager().getAiProvider();
                    plugin.getConfig().set("ai." + provider + ".model", input);
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    plugin.getAiManager().reloadProvider();
                    Bukkit.getScheduler().runTask(plugin, () -> openAISettings(player));
                });
            }
            case 16 -> { // Timeout
                chatInputHandler.requestInput(player, "Enter timeout in seconds:", ChatInputHandler.InputType.NUMBER, input -> {
                    // Integer.parseInt turns the answer into an int before saving, so "30" is
                    // stored as the number 30. Text that is not a decimal int makes parseInt throw
                    // before set runs, so nothing is written.
                    plugin.getConfig().set("ai.request_timeout", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openAISettings(player));
                });
            }
            case 22 -> { // Back
                // Back closes this menu and builds a fresh main menu, which reads the debug state
                // again.
                player.closeInventory();
                openMainMenu(player);
            }
        }
    }

    private void handleGameplayClick(Player player, int slot) {
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[GUI] Gameplay settings click - Player: " + player.getName() + ", Slot: " + slot);
        }
        switch (slot) {
            case 10 -> { // Cooldown toggle
                // The toggle cases flip the current value and redraw at once. They need no runTask
                // because they run during the click call itself, not later from a chat answer.
                boolean cooldown = plugin.getConfigManager().isCooldownEnabled();
                plugin.getConfig().set("gameplay.cooldown.enabled", !cooldown);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                openGameplaySettings(player); // Refresh
            }
            case 11 -> { // Session Uses
                // Each numeric prompt follows one pattern: parse the answer as an int, set its key
                // under gameplay.cooldown or gameplay.limits, save, reload, then reopen this menu
                // on the main thread.
                chatInputHandler.requestInput(player, "Enter max session uses:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.cooldown.session_uses", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 12 -> { // Total Uses
                chatInputHandler.requestInput(player, "Enter max total uses:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.cooldown.total_uses", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 13 -> { // Cooldown Duration
                chatInputHandler.requestInput(player, "Enter cooldown duration in minutes:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.cooldown.cooldown_duration_minutes", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 20 -> { // OP Commands toggle
                // Same flip, save, reload and redraw order as the cooldown toggle; the reload has
                // to come before the redraw so slot 20 shows the new wool colour and label.
                boolean opAllowed = plugin.getConfigManager().isOpCommandsAllowed();
                plugin.getConfig().set("gameplay.limits.allow_op_commands", !opAllowed);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                openGameplaySettings(player);
            }
            case 21 -> { // Max Build Blocks
                chatInputHandler.requestInput(player, "Enter max build blocks:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.limits.max_build_blocks", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 22 -> { // Max Build Radius
                chatInputHandler.requestInput(player, "Enter max build radius:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.limits.max_build_radius", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 28 -> { // Token Limit
                chatInputHandler.requestInput(player, "Enter token limit per request:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.limits.token_limit_per_request", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 29 -> { // Max Execution Time
                chatInputHandler.requestInput(player, "Enter max execution time in seconds:", ChatInputHandler.InputType.NUMBER, input -> {
                    plugin.getConfig().set("gameplay.limits.max_execution_time_seconds", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openGameplaySettings(player));
                });
            }
            case 30 -> { // Language
                // The language alternates between two values: "de" becomes "en", and any other
                // value, "en" included, becomes "de". The AI provider is reloaded along with the
                // config.
                String nextLanguage = getNextLanguage(plugin.getConfigManager().getLanguage());
                plugin.getConfig().set("language", nextLanguage);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                plugin.getAiManager().reloadProvider();
                player.sendMessage("§aSprache gesetzt auf: §e" + formatLanguage(nextLanguage));
                openGameplaySettings(player);
            }
            case 49 -> { // Back
                // The back button sits at slot 49 here because this menu has six rows.
                player.closeInventory();
                openMainMenu(player);
            }
            default -> {
                // Other slots have no action
            }
        }
    }

    private void handleSecurityClick(Player player, int slot) {
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[GUI] Security settings click - Player: " + player.getName() + ", Slot: " + slot);
        }
        switch (slot) {
            case 10 -> { // Whitelist toggle
                // Toggling reads the current flag from the config manager, so the value written is
                // always the opposite of what the menu showed after the last reload.
                boolean whitelist = plugin.getConfigManager().isWhitelistEnabled();
                plugin.getConfig().set("security.whitelist.enabled", !whitelist);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                openSecuritySettings(player); // Refresh
            }
            case 11 -> { // Add Player to Whitelist
                chatInputHandler.requestInput(player, "Enter player name to whitelist:", ChatInputHandler.InputType.PLAYER_NAME, input -> {
                    // The list is read from the raw config when the answer arrives, not from the
                    // one shown in the menu, so entries added since the menu opened are kept.
                    // contains uses exact, case-sensitive equals, so "Steve" and "steve" count as
                    // different names.
                    List<String> whitelist = plugin.getConfig().getStringList("security.whitelist.players");
                    if (!whitelist.contains(input)) {
                        whitelist.add(input);
                        plugin.getConfig().set("security.whitelist.players", whitelist);
                        plugin.saveConfig();
                        plugin.getConfigManager().reload();
                        player.sendMessage("§aAdded " + input + " to whitelist");
                    } else {
                        player.sendMessage("§c" + input + " is already whitelisted");
                    }
                    // The menu is reopened after both outcomes, so the count on slot 11 is
                    // refreshed even when nothing changed.
                    Bukkit.getScheduler().runTask(plugin, () -> openSecuritySettings(player));
                });
            }
            case 12 -> { // Remove Player from Whitelist
                chatInputHandler.requestInput(player, "Enter player name to remove from whitelist:", ChatInputHandler.InputType.PLAYER_NAME, input -> {
                    List<String> whitelist = plugin.getConfig().getStringList("security.whitelist.players");
                    // List.remove(Object) deletes the first matching entry and returns false when
                    // there is none; that result chooses the message and decides whether the list
                    // is saved.
                    if (whitelist.remove(input)) {
                        plugin.getConfig().set("security.whitelist.players", whitelist);
                        plugin.saveConfig();
                        plugin.getConfigManager().reload();
                        player.sendMessage("§aRemoved " + input + " from whitelist");
                    } else {
                        player.sendMessage("§c" + input + " is not whitelisted");
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> openSecuritySettings(player));
                });
            }
            case 19 -> { // Add Command to Blacklist
                // Commands are stored exactly as typed. The prompt asks for them without the
                // leading slash, and no slash is stripped here.
                chatInputHandler.requestInput(player, "Enter command to blacklist (without /):", ChatInputHandler.InputType.COMMAND, input -> {
                    List<String> blacklist = plugin.getConfig().getStringList("security.blacklist.commands");
                    if (!blacklist.contains(input)) {
                        blacklist.add(input);
                        plugin.getConfig().set("security.blacklist.commands", blacklist);
                        plugin.saveConfig();
                        plugin.getConfigManager().reload();
                        player.sendMessage("§aBlacklisted command: " + input);
                    } else {
                        player.sendMessage("§c" + input + " is already blacklisted");
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> openSecuritySettings(player));
                });
            }
            case 20 -> { // Remove Command from Blacklist
                chatInputHandler.requestInput(player, "Enter command to remove from blacklist:", ChatInputHandler.InputType.COMMAND, input -> {
                    List<String> blacklist = plugin.getConfig().getStringList("security.blacklist.commands");
                    // As with players, the blacklist is reread from the config, and an entry is
                    // removed only when it matches exactly, case included.
                    if (blacklist.remove(input)) {
                        plugin.getConfig().set("security.blacklist.commands", blacklist);
                        plugin.saveConfig();
                        plugin.getConfigManager().reload();
                        player.sendMessage("§aRemoved " + input + " from blacklist");
                    } else {
                        player.sendMessage("§c" + input + " is not blacklisted");
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> openSecuritySettings(player));
                });
            }
            case 28 -> { // Max Radius from Player
                chatInputHandler.requestInput(player, "Enter max radius from player in blocks:", ChatInputHandler.InputType.NUMBER, input -> {
                    // The radius is parsed as an int and stored under
                    // security.max_radius_from_player; the reopened menu shows it on slot 28.
                    plugin.getConfig().set("security.max_radius_from_player", Integer.parseInt(input));
                    plugin.saveConfig();
                    plugin.getConfigManager().reload();
                    Bukkit.getScheduler().runTask(plugin, () -> openSecuritySettings(player));
                });
            }
            case 49 -> { // Back
                player.closeInventory();
                openMainMenu(player);
            }
            default -> {
                // Other slots have no action
            }
        }
    }

    private void handleProviderClick(Player player, int slot) {
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[GUI] Provider selection click - Player: " + player.getName() + ", Slot: " + slot);
        }
        // provider stays null for any slot other than the four buttons and back, so clicks
        // elsewhere change nothing.
        String provider = null;
        switch (slot) {
            case 11 -> provider = "openai";
            case 13 -> provider = "gemini";
            case 15 -> provider = "openrouter";
            case 17 -> provider = "huggingface";
            // Back returns early so the save block below is skipped.
            case 22 -> { // Back
                player.closeInventory();
                openAISettings(player);
                return;
            }
        }

        // Writes the lower-case provider name, reloads the config and then the provider so the new
        // provider's settings are used, and reopens the AI settings menu to show the choice.
        if (provider != null) {
            plugin.getConfig().set("ai.provider", provider);
            plugin.saveConfig();
            plugin.getConfigManager().reload();
            plugin.getAiManager().reloadProvider();
            player.sendMessage("§aAI Provider set to: §e" + provider.toUpperCase());
            player.closeInventory();
            openAISettings(player);
        }
    }

    /**
     * Any value other than "de" (case ignored), including null, maps to "de": so de gives en, en
     * gives de, and fr gives de.
     */
    private String getNextLanguage(String currentLanguage) {
        return "de".equalsIgnoreCase(currentLanguage) ? "en" : "de";
    }

    /**
     * Only "en" (case ignored) is shown as English; every other value, including "de" and null, is
     * shown as Deutsch.
     */
    private String formatLanguage(String language) {
        return "en".equalsIgnoreCase(language) ? "English" : "Deutsch";
    }

    /**
     * True only for inventories built by the open methods and not yet passed to unregisterGUI.
     */
    public boolean isCustomGUI(Inventory inventory) {
        return activeGUIs.containsKey(inventory);
    }

    /**
     * Returns null for inventories this manager did not build or has already unregistered.
     */
    public GUISession getSession(Inventory inventory) {
        return activeGUIs.get(inventory);
    }

    /**
     * Removing the entry stops clicks in that inventory from being recognised; no other method in
     * this class removes entries from activeGUIs.
     */
    public void unregisterGUI(Inventory inventory) {
        activeGUIs.remove(inventory);
    }

    /**
     * One constant per menu; handleClick has one case for each.
     */
    public enum GUIType {
        MAIN_MENU,
        AI_SETTINGS,
        GAMEPLAY_SETTINGS,
        SECURITY_SETTINGS,
        PROVIDER_SELECTION
    }

    /**
     * Pairs a menu type with the player it was opened for; both fields are final and
     * package-private.
     */
    public static class GUISession {
        final GUIType type;
        final Player player;

        public GUISession(GUIType type, Player player) {
            this.type = type;
            this.player = player;
        }
    }
}
