/*
 * Gives typed, read-only access to the plugin's configuration, and at startup or reload rewrites
 * some keys so the file stays within the ranges and values this class expects.
 * applyStartupDefaults normalizes the language and derives the speech-model path from it. It then
 * forces fixed voice settings, clamps timings and token limits, and replaces certain model names.
 * Finally it saves the result. Every getter reads the plugin's current FileConfiguration on each
 * call, so nothing is cached here. A getter's fallback applies only when its key is absent. The
 * per-provider AI getters are tied together by dispatch methods that choose one of them based on
 * the lower-cased ai.provider value.
 */
package com.brireria.agent.config;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.ai.provider.VoskModelManager;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages plugin configuration and provides typed access to all settings.
 */
public class ConfigManager {
    
    /**
     * Plugin that owns the configuration; all reads, reloads and saves go through it, so this
     * class holds no state of its own.
     */
    private final VoiceCommandAgent plugin;
    
    /**
     * Keeps only the plugin reference and reads nothing yet, so it can be built before the
     * configuration file has been loaded.
     */
    public ConfigManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Fetches the configuration from the plugin on every call rather than storing it. Because of
     * this, getters see the new object after reloadConfig replaces it.
     */
    private FileConfiguration getConfig() {
        return plugin.getConfig();
    }
    
    // ==================== GENERAL ====================
    
    public void reload() {
        // Reloads from disk first, because applyStartupDefaults must work on the fresh values;
        // running it afterwards rewrites and saves the corrected keys again.
        plugin.reloadConfig();
        applyStartupDefaults();
    }

    public void save() {
        // Writes the in-memory configuration back through the plugin; applyStartupDefaults calls
        // this once at its end.
        plugin.saveConfig();
    }

    /**
     * Runs at startup and after every reload. Some keys are overwritten unconditionally, so edits
     * to them in the file never survive. Others are corrected only when missing or out of range,
     * and values inside the range are left alone.
     */
    public void applyStartupDefaults() {
        FileConfiguration config = getConfig();

        // The language is normalized before anything else, because the Vosk model folder, the
        // model path and the remote-provider language codes below are all derived from it.
        String language = VoskModelManager.normalizeLanguage(config.getString("language", "de"));
        String modelFolderName = VoskModelManager.getModelFolderName(language);
        // For example, if normalization yields "de", the path becomes the vosk-models directory
        // plus whatever folder name VoskModelManager returns for "de".
        String voskModelPath = "plugins/VoiceCommandAgent/vosk-models/" + modelFolderName;

        // Written back normalized, so later reads of "language" and getLanguage agree even if the
        // file held a different spelling.
        config.set("language", language);
        // Forced on every run: the recognition provider is always reset to vosk and item-in-hand
        // is always required, whatever the file says.
        config.set("voice.recognition_provider", "vosk");
        config.set("voice.require_item_in_hand", true);

        // The Vosk language, model path and sample rate are overwritten too, so they always follow
        // the top-level language rather than separate user values.
        config.set("voice.vosk.language", language);
        config.set("voice.vosk.model_path", voskModelPath);
        config.set("voice.vosk.sample_rate", 16000);

        // Missing, or above 900, becomes 700; 1200 is lowered to 700, while 800 or 900 are kept.
        // The contains check comes first, so an absent key never reaches getInt's zero.
        if (!config.contains("voice.recording.silence_threshold_ms")
            || config.getInt("voice.recording.silence_threshold_ms") > 900) {
            config.set("voice.recording.silence_threshold_ms", 700);
        }
        // Same pattern: a missing value, or one above 8000, is set to 6000, so 10000 becomes 6000
        // and 7000 is kept.
        if (!config.contains("voice.recording.max_duration_ms")
            || config.getInt("voice.recording.max_duration_ms") > 8000) {
            config.set("voice.recording.max_duration_ms", 6000);
        }

        // A request timeout that is missing or above 15 is set to 10; a value such as 30 is
        // lowered, while 12 stays.
        if (!config.contains("ai.request_timeout")
            || config.getInt("ai.request_timeout") > 15) {
            config.set("ai.request_timeout", 10);
        }

        // A missing model, or one equal to this exact name in any letter case, is replaced; any
        // other model name is left as configured.
        if (!config.contains("ai.openrouter.model")
            || "google/gemini-flash-1.5".equalsIgnoreCase(config.getString("ai.openrouter.model"))) {
            config.set("ai.openrouter.model", "google/gemini-flash-latest");
        }
        // Minimum rather than maximum: a max_tokens value that is missing or below 500 is raised
        // to 700, so 300 becomes 700 and 600 stays.
        if (!config.contains("ai.openrouter.max_tokens")
            || config.getInt("ai.openrouter.max_tokens") < 500) {
            config.set("ai.openrouter.max_tokens", 700);
        }

        // Reads with an empty default so the equalsIgnoreCase checks below never see null; the
        // key's absence is handled separately by contains.
        String geminiModel = config.getString("ai.gemini.model", "");
        if (!config.contains("ai.gemini.model")
            || "gemini-pro".equalsIgnoreCase(geminiModel)
            || "gemini-1.5-flash-latest".equalsIgnoreCase(geminiModel)
            || "gemini-1.5-pro-latest".equalsIgnoreCase(geminiModel)) {
            config.set("ai.gemini.model", "gemini-2.5-flash");
        }
        // Raises a missing Gemini token limit, or one below 500, to 700, matching the fallback
        // used by getGeminiMaxTokens.
        if (!config.contains("ai.gemini.max_tokens")
            || config.getInt("ai.gemini.max_tokens") < 500) {
            config.set("ai.gemini.max_tokens", 700);
        }

        // Only a missing model or this one exact name (any case) is replaced with the default
        // model; other user choices survive.
        String huggingModel = config.getString("ai.huggingface.model", "");
        if (!config.contains("ai.huggingface.model") || "gpt2".equalsIgnoreCase(huggingModel)) {
            config.set("ai.huggingface.model", "HuggingFaceTB/SmolLM2-1.7B-Instruct");
        }
        String huggingEndpoint = config.getString("ai.huggingface.endpoint", "");
        // isBlank also catches whitespace-only values, so an endpoint of "   " is replaced just
        // like a missing one.
        if (!config.contains("ai.huggingface.endpoint") || huggingEndpoint.isBlank()) {
            config.set("ai.huggingface.endpoint", "https://router.huggingface.co/v1/chat/completions");
        }
        // Here the floor is lower: a value under 300 is raised to 500, so 250 becomes 500 while
        // 400 is kept.
        if (!config.contains("ai.huggingface.max_tokens")
            || config.getInt("ai.huggingface.max_tokens") < 300) {
            config.set("ai.huggingface.max_tokens", 500);
        }

        // Sync remote provider language defaults with the selected language.
        if ("en".equals(language)) {
            // Only an exact "en" selects the English codes.
            config.set("voice.openai_whisper.language", "en");
            config.set("voice.openrouter_groq.language", "en");
            config.set("voice.google_speech.language_code", "en-US");
        } else {
            // Every other normalized language, not only "de", falls into this branch and gets the
            // German codes.
            config.set("voice.openai_whisper.language", "de");
            config.set("voice.openrouter_groq.language", "de");
            config.set("voice.google_speech.language_code", "de-DE");
        }

        // One save at the end persists all the changes above together; without it they would exist
        // only in memory until some other save.
        save();
    }
    
    public boolean isDebugMode() {
        // Absent key means false, so debug output stays off unless the file enables it explicitly.
        return getConfig().getBoolean("debug", false);
    }
    
    // Alias for isDebugMode
    public boolean isDebugEnabled() {
        return isDebugMode();
    }
    
    public String getLanguage() {
        // Normalized on read as well, so callers get a consistent value even if the key was
        // changed in memory after applyStartupDefaults ran.
        return VoskModelManager.normalizeLanguage(getConfig().getString("language", "de"));
    }
    
    // ==================== VOICE ====================
    
    public String getVoiceRecognitionProvider() {
        // After applyStartupDefaults this always returns vosk, because that method overwrites the
        // key on every run.
        return getConfig().getString("voice.recognition_provider", "vosk");
    }
    
    // Trigger word for voice recognition
    public String getTriggerWord() {
        return getConfig().getString("voice.trigger_word", "commandblock");
    }
    
    public int getSilenceThreshold() {
        // The 1500 fallback applies only when the key is absent; once applyStartupDefaults has
        // run, the value is at most 900.
        return getConfig().getInt("voice.recording.silence_threshold_ms", 1500);
    }
    
    public int getMaxRecordingDuration() {
        // Likewise, after applyStartupDefaults the stored value is at most 8000, so the 10000
        // fallback is reached only while the key is missing.
        return getConfig().getInt("voice.recording.max_duration_ms", 10000);
    }
    
    public int getMinRecordingDuration() {
        return getConfig().getInt("voice.recording.min_duration_ms", 500);
    }
    
    public int getSampleRate() {
        // Reads voice.recording.sample_rate, a different key from voice.vosk.sample_rate, which
        // applyStartupDefaults sets instead; the two can differ.
        return getConfig().getInt("voice.recording.sample_rate", 16000);
    }
    
    public String getAudioFormat() {
        return getConfig().getString("voice.recording.format", "opus");
    }
    
    public boolean requireItemInHand() {
        // applyStartupDefaults forces this key to true, so the fallback matters only before that
        // method runs.
        return getConfig().getBoolean("voice.require_item_in_hand", true);
    }
    
    // ==================== CHAT ====================
    
    public boolean isChatCommandEnabled() {
        return getConfig().getBoolean("chat.enabled", true);
    }
    
    public String getChatCommandPrefix() {
        return getConfig().getString("chat.prefix", "commandblock");
    }
    
    public boolean shouldHideChatMessage() {
        return getConfig().getBoolean("chat.hide_message", true);
    }
    
    public boolean chatRequireItemInHand() {
        // Chat input has its own item-in-hand flag, defaulting to false, separate from the voice
        // flag that is forced on.
        return getConfig().getBoolean("chat.require_item_in_hand", false);
    }
    
    public boolean chatUseCooldown() {
        return getConfig().getBoolean("chat.use_cooldown", true);
    }
    
    // ==================== VOICE PROVIDERS ====================
    
    // OpenAI Whisper
    public String getOpenAIWhisperKey() {
        return getConfig().getString("voice.openai_whisper.api_key", "");
    }
    
    public String getOpenAIWhisperModel() {
        return getConfig().getString("voice.openai_whisper.model", "whisper-1");
    }
    
    public String getOpenAIWhisperLanguage() {
        // applyStartupDefaults sets this from the top-level language, giving "en" for English and
        // "de" otherwise.
        return getConfig().getString("voice.openai_whisper.language", "de");
    }
    
    public double getOpenAIWhisperTemperature() {
        return getConfig().getDouble("voice.openai_whisper.temperature", 0.0);
    }
    
    public String getOpenAIWhisperPrompt() {
        return getConfig().getString("voice.openai_whisper.prompt", "");
    }
    
    // OpenRouter / Groq Whisper
    public String getOpenRouterGroqKey() {
        return getConfig().getString("voice.openrouter_groq.api_key", "");
    }
    
    public String getOpenRouterGroqModel() {
        return getConfig().getString("voice.openrouter_groq.model", "whisper-large-v3");
    }
    
    public String getOpenRouterGroqLanguage() {
        return getConfig().getString("voice.openrouter_groq.language", "de");
    }
    
    public double getOpenRouterGroqTemperature() {
        return getConfig().getDouble("voice.openrouter_groq.temperature", 0.0);
    }
    
    public String getOpenRouterGroqPrompt() {
        return getConfig().getString("voice.openrouter_groq.prompt", "");
    }
    
    // Google Cloud Speech
    public String getGoogleSpeechCredentialsPath() {
        return getConfig().getString("voice.google_speech.credentials_path", "");
    }
    
    public String getGoogleSpeechApiKey() {
        return getConfig().getString("voice.google_speech.api_key", "");
    }
    
    public String getGoogleSpeechLanguageCode() {
        // Full locale form, unlike the two-letter codes of the other providers; it is synchronized
        // from the language as "en-US" or "de-DE".
        return getConfig().getString("voice.google_speech.language_code", "de-DE");
    }
    
    public String getGoogleSpeechModel() {
        return getConfig().getString("voice.google_speech.model", "command_and_search");
    }
    
    public boolean getGoogleSpeechAutoPunctuation() {
        return getConfig().getBoolean("voice.google_speech.enable_automatic_punctuation", true);
    }
    
    public List<String> getGoogleSpeechHints() {
        // No default argument is given; when the path is absent, Bukkit's getStringList returns an
        // empty list.
        return getConfig().getStringList("voice.google_speech.speech_hints");
    }

    // Vosk local offline speech recognition
    public String getVoskModelPath() {
        // The fallback recomputes the path from getLanguage, in the same way applyStartupDefaults
        // builds the value it stores.
        return getConfig().getString(
            "voice.vosk.model_path",
            "plugins/VoiceCommandAgent/vosk-models/" + VoskModelManager.getModelFolderName(getLanguage())
        );
    }

    public String getVoskLanguage() {
        // Falls back to the top-level language, and normalizes either source, so Vosk code always
        // gets the normalized form.
        return VoskModelManager.normalizeLanguage(getConfig().getString("voice.vosk.language", getLanguage()));
    }

    public int getVoskSampleRate() {
        return getConfig().getInt("voice.vosk.sample_rate", 16000);
    }
    
    // ==================== AI ====================
    
    public String getAiProvider() {
        // Lower-cased so that values like "OpenAI" or "GEMINI" match the lower-case cases in the
        // dispatch methods below.
        return getConfig().getString("ai.provider", "openrouter").toLowerCase();
    }
    
    public int getRequestTimeout() {
        // Units are not stated here; after applyStartupDefaults the stored value is at most 15, so
        // the 30 fallback is reached only while the key is absent.
        return getConfig().getInt("ai.request_timeout", 30);
    }
    
    public int getMaxContextLength() {
        return getConfig().getInt("ai.max_context_length", 2000);
    }
    
    // OpenAI GPT
    public String getOpenAIKey() {
        return getConfig().getString("ai.openai.api_key", "");
    }
    
    public String getOpenAIModel() {
        return getConfig().getString("ai.openai.model", "gpt-4o-mini");
    }
    
    public int getOpenAIMaxTokens() {
        // Unlike the Gemini, OpenRouter and HuggingFace limits, this one is not raised by
        // applyStartupDefaults, so small values such as 200 remain.
        return getConfig().getInt("ai.openai.max_tokens", 200);
    }
    
    public double getOpenAITemperature() {
        return getConfig().getDouble("ai.openai.temperature", 0.1);
    }
    
    public double getOpenAITopP() {
        return getConfig().getDouble("ai.openai.top_p", 1.0);
    }
    
    public double getOpenAIFrequencyPenalty() {
        return getConfig().getDouble("ai.openai.frequency_penalty", 0.0);
    }
    
    public double getOpenAIPresencePenalty() {
        return getConfig().getDouble("ai.openai.presence_penalty", 0.0);
    }
    
    // Gemini
    public String getGeminiKey() {
        return getConfig().getString("ai.gemini.api_key", "");
    }
    
    public String getGeminiModel() {
        return getConfig().getString("ai.gemini.model", "gemini-2.5-flash");
    }
    
    public int getGeminiMaxTokens() {
        return getConfig().getInt("ai.gemini.max_tokens", 700);
    }
    
    public double getGeminiTemperature() {
        return getConfig().getDouble("ai.gemini.temperature", 0.1);
    }
    
    public double getGeminiTopP() {
        return getConfig().getDouble("ai.gemini.top_p", 1.0);
    }
    
    public int getGeminiTopK() {
        return getConfig().getInt("ai.gemini.top_k", 40);
    }
    
    // OpenRouter
    public String getOpenRouterKey() {
        return getConfig().getString("ai.openrouter.api_key", "");
    }
    
    public String getOpenRouterModel() {
        // The fallback equals the model name that applyStartupDefaults writes, so both paths yield
        // the same model.
        return getConfig().getString("ai.openrouter.model", "google/gemini-flash-latest");
    }
    
    public int getOpenRouterMaxTokens() {
        return getConfig().getInt("ai.openrouter.max_tokens", 700);
    }
    
    public double getOpenRouterTemperature() {
        return getConfig().getDouble("ai.openrouter.temperature", 0.1);
    }
    
    public double getOpenRouterTopP() {
        return getConfig().getDouble("ai.openrouter.top_p", 1.0);
    }
    
    // HuggingFace
    public String getHuggingFaceKey() {
        return getConfig().getString("ai.huggingface.api_key", "");
    }
    
    public String getHuggingFaceModel() {
        return getConfig().getString("ai.huggingface.model", "HuggingFaceTB/SmolLM2-1.7B-Instruct");
    }

    public String getHuggingFaceEndpoint() {
        // Fallback matches the endpoint that applyStartupDefaults stores when the key is missing
        // or blank.
        return getConfig().getString(
            "ai.huggingface.endpoint",
            "https://router.huggingface.co/v1/chat/completions"
        );
    }
    
    public int getHuggingFaceMaxTokens() {
        return getConfig().getInt("ai.huggingface.max_tokens", 500);
    }
    
    public double getHuggingFaceTemperature() {
        return getConfig().getDouble("ai.huggingface.temperature", 0.7);
    }
    
    // Convenience methods for the active AI provider
    public String getAiApiKey() {
        // Reads ai.provider once and returns the key of the matching provider; an unknown provider
        // name yields an empty key rather than an exception.
        String provider = getAiProvider();
        switch (provider) {
            case "openai": return getOpenAIKey();
            case "gemini": return getGeminiKey();
            case "openrouter": return getOpenRouterKey();
            case "huggingface": return getHuggingFaceKey();
            default: return "";
        }
    }
    
    public String getAiModel() {
        String provider = getAiProvider();
        switch (provider) {
            // Each case delegates to the provider getter, so that provider's own fallback still
            // applies; an unknown provider returns an empty model name.
            case "openai": return getOpenAIModel();
            case "gemini": return getGeminiModel();
            case "openrouter": return getOpenRouterModel();
            case "huggingface": return getHuggingFaceModel();
            default: return "";
        }
    }
    
    public int getMaxTokens() {
        // For an unknown provider the fallback is 200. For "gemini" with the key missing the
        // result is 700, because the per-provider default is used.
        String provider = getAiProvider();
        switch (provider) {
            case "openai": return getOpenAIMaxTokens();
            case "gemini": return getGeminiMaxTokens();
            case "openrouter": return getOpenRouterMaxTokens();
            case "huggingface": return getHuggingFaceMaxTokens();
            default: return 200;
        }
    }
    
    public double getTemperature() {
        // Unknown providers get 0.1. HuggingFace is the only provider here whose own fallback is
        // 0.7.
        String provider = getAiProvider();
        switch (provider) {
            case "openai": return getOpenAITemperature();
            case "gemini": return getGeminiTemperature();
            case "openrouter": return getOpenRouterTemperature();
            case "huggingface": return getHuggingFaceTemperature();
            default: return 0.1;
        }
    }
    
    // ==================== ITEM ====================
    
    public String getItemMaterial() {
        // Returned as the raw configured string; turning it into a material and checking it is
        // left to the caller.
        return getConfig().getString("item.voice_command_block.material", "COMMAND_BLOCK");
    }
    
    public String getItemDisplayName() {
        // Returned with '&' codes untranslated; callers pass it through colorize to get chat
        // colours.
        return getConfig().getString("item.voice_command_block.display_name", "&5&lVoice Command Block");
    }
    
    public List<String> getItemLore() {
        return getConfig().getStringList("item.voice_command_block.lore");
    }
    
    public boolean getItemEnchantedGlow() {
        return getConfig().getBoolean("item.voice_command_block.enchanted_glow", true);
    }
    
    // ==================== CRAFTING ====================
    
    public boolean isCraftingEnabled() {
        return getConfig().getBoolean("item.crafting.enabled", true);
    }
    
    public List<String> getCraftingShape() {
        return getConfig().getStringList("item.crafting.shape");
    }
    
    public String getCraftingMaterial(String key) {
        // The key is appended to the path, so key "A" reads item.crafting.materials.A; a missing
        // entry gives an empty string.
        return getConfig().getString("item.crafting.materials." + key, "");
    }
    
    public boolean getAllowCraftingWithoutCooldown() {
        return getConfig().getBoolean("item.crafting.allow_without_cooldown", false);
    }
    
    // ==================== GAMEPLAY ====================
    
    public boolean isCooldownEnabled() {
        return getConfig().getBoolean("gameplay.cooldown.enabled", true);
    }
    
    public int getSessionUses() {
        // Limit of uses per session, 10 when the key is absent; getMaxSessionUses returns the same
        // value.
        return getConfig().getInt("gameplay.cooldown.session_uses", 10);
    }
    
    // Alias for getSessionUses
    public int getMaxSessionUses() {
        return getSessionUses();
    }
    
    public int getCooldownDurationMinutes() {
        // Interpreted as minutes by its key name; the default is 20.
        return getConfig().getInt("gameplay.cooldown.cooldown_duration_minutes", 20);
    }
    
    public int getTotalUses() {
        return getConfig().getInt("gameplay.cooldown.total_uses", 50);
    }
    
    // Alias for getTotalUses
    public int getMaxTotalUses() {
        return getTotalUses();
    }
    
    public boolean requireEnderchest() {
        return getConfig().getBoolean("gameplay.cooldown.require_enderchest", true);
    }
    
    public boolean getResetSessionOnRestart() {
        return getConfig().getBoolean("gameplay.cooldown.reset_session_on_restart", false);
    }
    
    public boolean isCostEnabled() {
        return getConfig().getBoolean("gameplay.costs.enabled", false);
    }
    
    public double getCostPerUse() {
        // Only meaningful when isCostEnabled is true; 100.0 is returned even when costs are
        // disabled and the key is missing.
        return getConfig().getDouble("gameplay.costs.cost_per_use", 100.0);
    }
    
    public boolean getRefundOnFailure() {
        return getConfig().getBoolean("gameplay.costs.refund_on_failure", true);
    }
    
    public int getMaxBuildBlocks() {
        return getConfig().getInt("gameplay.limits.max_build_blocks", 1000);
    }
    
    public int getMaxBuildRadius() {
        return getConfig().getInt("gameplay.limits.max_build_radius", 50);
    }
    
    public int getMaxExecutionTime() {
        return getConfig().getInt("gameplay.limits.max_execution_time_seconds", 30);
    }
    
    public boolean isOpCommandsAllowed() {
        return getConfig().getBoolean("gameplay.limits.allow_op_commands", false);
    }
    
    // Alias for isOpCommandsAllowed
    public boolean allowOPCommands() {
        return isOpCommandsAllowed();
    }
    
    public int getTokenLimitPerRequest() {
        return getConfig().getInt("gameplay.limits.token_limit_per_request", 500);
    }
    
    public int getMaxSpawnEntities() {
        return getConfig().getInt("gameplay.limits.max_spawn_entities", 50);
    }
    
    public int getMaxTeleportDistance() {
        return getConfig().getInt("gameplay.limits.max_teleport_distance", 1000);
    }
    
    // ==================== SECURITY ====================
    
    public boolean isWhitelistEnabled() {
        return getConfig().getBoolean("security.whitelist.enabled", false);
    }
    
    public List<String> getWhitelistedPlayers() {
        // An empty list results when the key is missing, even if isWhitelistEnabled returns true.
        return getConfig().getStringList("security.whitelist.players");
    }
    
    public List<String> getCommandBlacklist() {
        return getConfig().getStringList("security.blacklist.commands");
    }
    
    // Alias for getCommandBlacklist
    public List<String> getBlacklistedCommands() {
        return getCommandBlacklist();
    }
    
    public List<String> getBlacklistedMaterials() {
        return getConfig().getStringList("security.blacklist.materials");
    }
    
    public List<String> getBlacklistedEntities() {
        return getConfig().getStringList("security.blacklist.entities");
    }
    
    public int getMaxRadiusFromPlayer() {
        // Default 100 blocks by key name, separate from gameplay.limits.max_build_radius, which
        // defaults to 50.
        return getConfig().getInt("security.max_radius_from_player", 100);
    }
    
    public boolean getRequireActionPermissions() {
        return getConfig().getBoolean("security.require_action_permissions", false);
    }
    
    public boolean getLogAllCommands() {
        return getConfig().getBoolean("security.log_all_commands", true);
    }
    
    public boolean getNotifyAdmins() {
        return getConfig().getBoolean("security.notify_admins", true);
    }
    
    // ==================== PERMISSIONS ====================
    
    public boolean getRequireCraftPermission() {
        return getConfig().getBoolean("permissions.require_craft_permission", false);
    }
    
    public String getCraftPermission() {
        return getConfig().getString("permissions.craft_permission", "voicecommand.craft");
    }
    
    public boolean getRequireUsePermission() {
        return getConfig().getBoolean("permissions.require_use_permission", false);
    }
    
    public String getUsePermission() {
        return getConfig().getString("permissions.use_permission", "voicecommand.use");
    }
    
    public String getActionPermission(String action) {
        // The action is appended both to the lookup path and to the fallback, so action "build"
        // without an entry gives "voicecommand.action.build".
        return getConfig().getString("permissions.actions." + action, "voicecommand.action." + action);
    }
    
    // ==================== MESSAGES ====================
    
    public String getMessage(String key) {
        // A missing key does not produce null: the returned text names the key and is coloured red
        // through the '&c' code before translation.
        return colorize(getConfig().getString("messages." + key, "&cMessage not found: " + key));
    }
    
    public String getPrefix() {
        // Uses the same lookup as getMessage, so a missing prefix entry shows the "not found" text
        // instead of an empty prefix.
        return getMessage("prefix");
    }
    
    public String colorize(String message) {
        // Null is treated as an empty string, so callers can pass config reads straight in; '&'
        // followed by a colour code becomes a Bukkit colour.
        return ChatColor.translateAlternateColorCodes('&', message != null ? message : "");
    }
    
    // ==================== UTILITIES ====================
    
    public VoiceCommandAgent getPlugin() {
        return plugin;
    }
}
