/*
 * Bukkit plugin entry point that builds the plugin's managers in a fixed order when enabled and
 * tears them down when disabled. onEnable writes the default config, prepares the speech model and
 * folders, and opens the database. It then creates the item, cooldown, action, AI and GUI managers
 * before registering listeners and commands, so listeners are handed managers that already exist.
 * Voice chat support is attached only when the Simple Voice Chat service is present. Other
 * components reach the shared managers through the getters, which return null for anything not
 * built.
 */
package com.brireria.agent;

import com.brireria.agent.action.ActionExecutor;
import com.brireria.agent.ai.AIManager;
import com.brireria.agent.ai.provider.VoskModelManager;
import com.brireria.agent.chat.ChatCommandListener;
import com.brireria.agent.command.VoiceCommandCommand;
import com.brireria.agent.config.ConfigManager;
import com.brireria.agent.cooldown.CooldownListener;
import com.brireria.agent.cooldown.CooldownManager;
import com.brireria.agent.database.DatabaseManager;
import com.brireria.agent.gui.GUIListener;
import com.brireria.agent.gui.GUIManager;
import com.brireria.agent.item.CraftingListener;
import com.brireria.agent.item.ItemManager;
import com.brireria.agent.voicechat.VoiceChatIntegration;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class VoiceCommandAgent extends JavaPlugin {

    /**
     * Each manager is set in onEnable and stays null if enabling stops at the database step, which
     * is why onDisable checks every one before use.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private ItemManager itemManager;
    private CooldownManager cooldownManager;
    private AIManager aiManager;
    private ActionExecutor actionExecutor;
    private GUIManager guiManager;
    /**
     * Set only when the voice chat service was found at startup, null otherwise.
     */
    private VoiceChatIntegration voiceChatIntegration;

    @Override
    public void onEnable() {
        // Config speichern falls nicht vorhanden
        saveDefaultConfig();

        // Manager initialisieren
        this.configManager = new ConfigManager(this);
        // Startup defaults are applied before any other manager is created, so the values it sets
        // are in place when those constructors run.
        this.configManager.applyStartupDefaults();
        // Runs before the folder and database steps, so it happens even when the database later
        // fails and the plugin disables itself.
        VoskModelManager.ensureModel(this);

        // Ordnerstruktur sicherstellen
        createPluginFolders();
        
        // Datenbank initialisieren
        this.databaseManager = new DatabaseManager(this);
        // A failed database start disables the plugin and returns, leaving every later manager
        // null; Bukkit then calls onDisable, whose null checks cover this partial state.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // These must exist before registerListeners and registerCommands, because listener
        // constructors are handed itemManager and guiManager directly.
        this.itemManager = new ItemManager(this);
        this.cooldownManager = new CooldownManager(this);
        this.actionExecutor = new ActionExecutor(this);
        this.aiManager = new AIManager(this);
        this.guiManager = new GUIManager(this);
        
        // Event-Listener registrieren
        registerListeners();
        
        // Commands registrieren
        registerCommands();
        
        // Voice Chat Integration initialisieren (optional)
        initializeVoiceChat();

        getLogger().info("VoiceCommandAgent has been enabled!");
    }

    @Override
    public void onDisable() {
        // Voice Chat Integration beenden
        if (voiceChatIntegration != null) {
            // Voice chat stops first and the database closes last, so components shut down earlier
            // can still use the database while stopping.
            voiceChatIntegration.shutdown();
        }
        
        // AI Manager beenden
        if (aiManager != null) {
            aiManager.shutdown();
        }

        if (cooldownManager != null) {
            cooldownManager.shutdown();
        }
        
        // Datenbank schließen
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        getLogger().info("VoiceCommandAgent has been disabled!");
    }

    private void registerListeners() {
        getLogger().info("=== REGISTERING LISTENERS ===");
        Bukkit.getPluginManager().registerEvents(new CooldownListener(this), this);
        getLogger().info("✓ CooldownListener registered");

        Bukkit.getPluginManager().registerEvents(new CraftingListener(this, itemManager), this);
        getLogger().info("✓ CraftingListener registered");
        
        Bukkit.getPluginManager().registerEvents(new GUIListener(guiManager), this);
        getLogger().info("✓ GUIListener registered");
        
        // Chat Command Listener nur, wenn aktiviert
        if (configManager.isChatCommandEnabled()) {
            Bukkit.getPluginManager().registerEvents(new ChatCommandListener(this), this);
            getLogger().info("✓ ChatCommandListener registered");
        }
        
        getLogger().info("=== ALL LISTENERS REGISTERED ===");
    }

    private void createPluginFolders() {
        // A failed mkdirs only logs a warning and startup continues.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder: " + getDataFolder());
        }

        File schematicFolder = new File(getDataFolder(), "schematic");
        // Logs only when the folder was created just now, an existing folder stays silent;
        // ActionExecutor looks up schematic files in this same folder.
        if (!schematicFolder.exists() && schematicFolder.mkdirs()) {
            getLogger().info("Created schematic folder: " + schematicFolder.getPath());
        }
    }

    private void registerCommands() {
        VoiceCommandCommand commandHandler = new VoiceCommandCommand(this);
        // Both commands are routed to one shared executor instance.
        getCommand("vcmd").setExecutor(commandHandler);
        getCommand("vcdebug").setExecutor(commandHandler);
        
        getLogger().info("Registered commands: /vcmd (aliases: vca, voiceagent, voicecommandblock), /vcdebug");
    }
    
    private void initializeVoiceChat() {
        // The lookup returns null when Simple Voice Chat is not installed; then the integration
        // field stays null and voice features are skipped.
        BukkitVoicechatService service = getServer().getServicesManager().load(BukkitVoicechatService.class);
        
        if (service != null) {
            this.voiceChatIntegration = new VoiceChatIntegration(this);
            service.registerPlugin(voiceChatIntegration);
            getLogger().info("✓ Voice chat integration initialized");
        } else {
            getLogger().warning("✗ Simple Voice Chat not found - Voice features disabled");
            getLogger().warning("  Install Simple Voice Chat plugin for voice commands");
        }
    }

    // Getter
    
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ItemManager getItemManager() {
        return itemManager;
    }

    public CooldownManager getCooldownManager() {
        return cooldownManager;
    }

    public AIManager getAiManager() {
        return aiManager;
    }

    public ActionExecutor getActionExecutor() {
        return actionExecutor;
    }
    
    public GUIManager getGuiManager() {
        return guiManager;
    }
    
    /**
     * Returns null when Simple Voice Chat was missing at startup.
     */
    public VoiceChatIntegration getVoiceChatIntegration() {
        return voiceChatIntegration;
    }
}
