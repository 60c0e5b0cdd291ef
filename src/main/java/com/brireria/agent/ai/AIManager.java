/*
 * Turns a player's spoken or typed request into a list of game actions, and also owns the
 * speech-to-text backend. processRequest first tries a local parser for simple "give me X"
 * phrases. Only when that yields nothing does it send a fixed system prompt plus a JSON context to
 * the configured text provider, cut the JSON out of the reply, map it to AIResponse and lowercase
 * the technical values. Both providers are built from config at construction and on
 * reloadProvider, and the voice provider is also rebuilt lazily whenever the configured name no
 * longer matches the one it was built for. Failures on the request path come back as an AIResponse
 * with success false rather than as exceptions.
 */
package com.brireria.agent.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.ai.provider.AIProvider;
import com.brireria.agent.ai.provider.GeminiProvider;
import com.brireria.agent.ai.provider.GoogleSpeechProvider;
import com.brireria.agent.ai.provider.HuggingFaceProvider;
import com.brireria.agent.ai.provider.OpenAIProvider;
import com.brireria.agent.ai.provider.OpenAIWhisperProvider;
import com.brireria.agent.ai.provider.OpenRouterProvider;
import com.brireria.agent.ai.provider.VoskProvider;
import com.brireria.agent.data.AIAction;
import com.brireria.agent.data.AIRequest;
import com.brireria.agent.data.AIResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class AIManager {

    private final VoiceCommandAgent plugin;
    private final Gson gson;
    /**
     * Text backend used by processRequest; it is replaced, not closed, when reloaded.
     */
    private AIProvider currentProvider;
    /**
     * Speech backend; it is null only between closeVoiceProvider and the next
     * initializeVoiceProvider.
     */
    private AIProvider currentVoiceProvider;
    /**
     * Lowercase config name the voice provider was built for ("vosk" when an unknown name fell
     * back), or "" after closing; transcribeAudio compares against it to detect config changes.
     */
    private String currentVoiceProviderType = "";

    public AIManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
        // Both providers must exist before any request, since processRequest calls currentProvider
        // without a null check.
        initializeProvider();
        initializeVoiceProvider();
    }

    public String transcribeAudio(byte[] audioData) throws Exception {
        String providerType = plugin.getConfigManager().getVoiceRecognitionProvider().toLowerCase(Locale.ROOT);
        // Rebuilds when the provider was closed or the configured name changed since the last
        // build, so a changed config takes effect on the next transcription even without
        // reloadProvider.
        if (currentVoiceProvider == null || !providerType.equals(currentVoiceProviderType)) {
            initializeVoiceProvider();
        }
        // Uses the provider's default language; only the overload below can pass a language, and
        // only to Vosk.
        return currentVoiceProvider.transcribeAudio(audioData);
    }

    /**
     * Same lazy rebuild as the single-argument overload; the language argument is ignored unless
     * the active provider is Vosk.
     */
    public String transcribeAudio(byte[] audioData, String language) throws Exception {
        String providerType = plugin.getConfigManager().getVoiceRecognitionProvider().toLowerCase(Locale.ROOT);
        if (currentVoiceProvider == null || !providerType.equals(currentVoiceProviderType)) {
            initializeVoiceProvider();
        }
        
        // Spezielle Behandlung für Vosk
        if (currentVoiceProvider instanceof VoskProvider) {
            return ((VoskProvider) currentVoiceProvider).transcribeAudio(audioData, language);
        }
        
        return currentVoiceProvider.transcribeAudio(audioData);
    }

    private void initializeVoiceProvider() {
        // Closes the old provider first so a loaded Vosk model is released before a new one is
        // created.
        closeVoiceProvider();

        String providerType = plugin.getConfigManager().getVoiceRecognitionProvider().toLowerCase(Locale.ROOT);
        switch (providerType) {
            case "google_speech":
                currentVoiceProvider = new GoogleSpeechProvider(plugin.getConfigManager());
                break;
            case "openai_whisper":
                currentVoiceProvider = new OpenAIWhisperProvider(plugin.getConfigManager());
                break;
            case "vosk":
                currentVoiceProvider = new VoskProvider(plugin.getConfigManager());
                // Loading the model here moves its cost out of the first transcription; a failure
                // is only logged and the provider is still kept.
                try {
                    ((VoskProvider) currentVoiceProvider).preload();
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to preload Vosk model: " + e.getMessage());
                }
                break;
            case "openrouter_groq":
                // Speech use of OpenRouterProvider passes empty strings for the text key and model
                // and supplies the Groq key together with the Groq language and prompt settings.
                currentVoiceProvider = new OpenRouterProvider(
                        "",
                        "",
                        plugin.getConfigManager().getOpenRouterGroqKey(),
                        plugin.getConfigManager().getRequestTimeout(),
                        plugin.getConfigManager().getMaxTokens(),
                        plugin.getConfigManager().getTemperature(),
                        plugin.getConfigManager().getOpenRouterGroqLanguage(),
                        plugin.getConfigManager().getOpenRouterGroqPrompt()
                );
                break;
            default:
                plugin.getLogger().warning("Unknown voice recognition provider: " + providerType + ". Defaulting to vosk.");
                currentVoiceProvider = new VoskProvider(plugin.getConfigManager());
                try {
                    ((VoskProvider) currentVoiceProvider).preload();
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to preload Vosk model: " + e.getMessage());
                }
                // Records the fallback as "vosk", so the stored type names the provider that was
                // actually built.
                providerType = "vosk";
                break;
        }

        currentVoiceProviderType = providerType;
    }

    private void initializeProvider() {
        // The text provider has no lazy check like the voice provider; it is rebuilt only here,
        // via the constructor or reloadProvider.
        String providerType = plugin.getConfigManager().getAiProvider();
        String apiKey = plugin.getConfigManager().getAiApiKey();
        String model = plugin.getConfigManager().getAiModel();

        switch (providerType.toLowerCase(Locale.ROOT)) {
            case "openai":
                currentProvider = new OpenAIProvider(apiKey, model);
                break;
            case "gemini":
                // Gemini and Hugging Face take their own token and temperature settings,
                // OpenRouter takes the shared ones, and OpenAI gets only key and model.
                currentProvider = new GeminiProvider(apiKey, model,
                        plugin.getConfigManager().getRequestTimeout(),
                        plugin.getConfigManager().getGeminiMaxTokens(),
                        plugin.getConfigManager().getGeminiTemperature());
                break;
            case "openrouter":
                currentProvider = new OpenRouterProvider(apiKey, model,
                        plugin.getConfigManager().getOpenRouterGroqKey(),
                        plugin.getConfigManager().getRequestTimeout(),
                        plugin.getConfigManager().getMaxTokens(),
                        plugin.getConfigManager().getTemperature());
                break;
            case "huggingface":
                currentProvider = new HuggingFaceProvider(apiKey, model,
                        plugin.getConfigManager().getHuggingFaceEndpoint(),
                        plugin.getConfigManager().getRequestTimeout(),
                        plugin.getConfigManager().getHuggingFaceMaxTokens(),
                        plugin.getConfigManager().getHuggingFaceTemperature());
                break;
            default:
                // An unknown name falls back to OpenRouter with the shared timeout, token and
                // temperature settings.
                plugin.getLogger().warning("Unknown AI provider: " + providerType + ". Defaulting to OpenRouter.");
                currentProvider = new OpenRouterProvider(apiKey, model,
                        plugin.getConfigManager().getOpenRouterGroqKey(),
                        plugin.getConfigManager().getRequestTimeout(),
                        plugin.getConfigManager().getMaxTokens(),
                        plugin.getConfigManager().getTemperature());
                break;
        }
    }

    /**
     * Needed after config changes because the text provider is never rebuilt lazily; the voice
     * provider is closed and rebuilt even if its name is unchanged.
     */
    public void reloadProvider() {
        initializeProvider();
        initializeVoiceProvider();
    }

    public void shutdown() {
        closeVoiceProvider();
    }

    /**
     * Only Vosk gets an explicit shutdown; other voice providers are just dropped. Clearing the
     * type makes the next transcribeAudio call rebuild.
     */
    private void closeVoiceProvider() {
        if (currentVoiceProvider instanceof VoskProvider) {
            ((VoskProvider) currentVoiceProvider).shutdown();
        }
        currentVoiceProvider = null;
        currentVoiceProviderType = "";
    }

    public CompletableFuture<AIResponse> processRequest(AIRequest request) {
        // supplyAsync without an executor runs on the common pool; every exception is turned into
        // a failed AIResponse, so the future itself completes normally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A recognized give command skips the network call entirely; null means the
                // request goes to the provider.
                AIResponse directResponse = tryProcessSimpleCommand(request);
                if (directResponse != null) {
                    return directResponse;
                }

                String rawResponse = currentProvider.sendRequest(buildSystemPrompt(), buildUserPrompt(request));
                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().info("AI Raw Response: " + rawResponse);
                }
                // Malformed replies do not throw here, because parseResponse also converts its
                // failures into a failed AIResponse.
                return parseResponse(rawResponse);
            } catch (Exception e) {
                plugin.getLogger().severe("AI request failed: " + e.getMessage());
                AIResponse errorResponse = new AIResponse();
                errorResponse.setSuccess(false);
                errorResponse.setError(e.getMessage());
                return errorResponse;
            }
        });
    }

    private String buildSystemPrompt() {
        // The German prompt fixes the reply schema (actions, message, success), lists ten action
        // types with their parameter keys, gives two give_item examples and demands lowercase
        // technical values with no text outside the JSON; parseResponseObject and
        // normalizeActionParameters rely on that shape.
        return "Du bist ein Minecraft Server KI-Assistent. Verstehe natuerliche deutsche oder englische Spielerwuensche und wandle sie in ausfuehrbare Aktionen um. Antworte nur mit gueltigem JSON in exakt diesem Format:\n" +
                "{\n" +
                "  \"actions\": [\n" +
                "    {\"type\": \"action_type\", \"parameters\": {\"key\": \"value\"}}\n" +
                "  ],\n" +
                "  \"message\": \"Antwort an den Spieler\",\n" +
                "  \"success\": true\n" +
                "}\n\n" +
                "Aktionstypen:\n" +
                "- give_item: {\"player\": \"name\", \"item\": \"material\", \"amount\": 1}\n" +
                "- run_command: {\"command\": \"befehl ohne slash komplett kleingeschrieben\"}\n" +
                "- teleport: {\"player\": \"name\", \"x\": 0, \"y\": 0, \"z\": 0}\n" +
                "- build_structure: {\"structure\": \"type\", \"x\": 0, \"y\": 0, \"z\": 0, \"size\": \"small\"}\n" +
                "  Wenn der Spieler eine Schematic bauen will, setze structure auf den Dateinamen aus plugins/VoiceCommandAgent/schematic ohne Endung.\n" +
                "- spawn_entity: {\"entity\": \"entity\", \"x\": 0, \"y\": 0, \"z\": 0, \"amount\": 1}\n" +
                "- set_block: {\"x\": 0, \"y\": 0, \"z\": 0, \"material\": \"material\"}\n" +
                "- send_message: {\"player\": \"name\", \"message\": \"text\"}\n" +
                "- apply_effect: {\"player\": \"name\", \"effect\": \"effect\", \"duration\": 200, \"amplifier\": 1}\n" +
                "- set_time: {\"time\": \"day/night/value\"}\n" +
                "- set_weather: {\"weather\": \"clear/rain/thunder\"}\n\n" +
                "Beispiele:\n" +
                "Spieler-Befehl: gib mir obsidian -> {\"actions\":[{\"type\":\"give_item\",\"parameters\":{\"player\":\"name\",\"item\":\"obsidian\",\"amount\":1}}],\"message\":\"\",\"success\":true}\n" +
                "Spieler-Befehl: give me 32 oak logs -> {\"actions\":[{\"type\":\"give_item\",\"parameters\":{\"player\":\"name\",\"item\":\"oak_log\",\"amount\":32}}],\"message\":\"\",\"success\":true}\n\n" +
                "Wichtig: Minecraft-Befehle und technische Werte wie command, item, material, entity, effect, weather und time muessen kleingeschrieben sein. Nimm immer das Item, das der Spieler genannt hat; rate kein Diamantschwert, wenn ein anderes Item genannt wurde. Kein Text ausserhalb der JSON-Struktur.";
    }

    private String buildUserPrompt(AIRequest request) {
        // The normalized text is sent both inside the context object and as the final line, so the
        // model sees only the cleaned wording.
        String normalizedCommand = normalizeGermanCommand(request.getVoiceCommand());
        JsonObject context = new JsonObject();
        context.addProperty("player", request.getPlayerName());
        context.addProperty("world", request.getWorldName());
        context.addProperty("x", request.getLocation().getX());
        context.addProperty("y", request.getLocation().getY());
        context.addProperty("z", request.getLocation().getZ());
        context.addProperty("biome", request.getBiome());
        context.addProperty("time", request.getTimeOfDay());
        context.addProperty("command", normalizedCommand);

        // Result shape: Kontext: {"player":"name","world":...,"command":"gib mir obsidian"}, then
        // a blank line, then Spieler-Befehl: gib mir obsidian.
        return "Kontext: " + gson.toJson(context) + "\n\nSpieler-Befehl: " + normalizedCommand;
    }

    /**
     * Lowercases, strips filler words and rewrites colloquial German and shorthand, so both the
     * local give parser and the model see fewer variants; null and empty input come back
     * unchanged. Example: "Gib mir nen dia schwert bitte" loses "bitte", turns "nen " into "ein ",
     * "dia " into "diamant", drops "ein " after "gib mir" and ends as "gib mir diamantschwert".
     */
    private String normalizeGermanCommand(String command) {
        if (command == null || command.isEmpty()) {
            return command;
        }

        String normalized = command.toLowerCase(Locale.ROOT).trim();
        // Removing words leaves double spaces behind; the final replaceAll collapses them.
        normalized = normalized.replaceAll("\\b(aehm|ehm|also|halt|mal|bitte|aeh)\\b", "");
        // Only whole-word colloquial forms, so "einen"/"einem" stay intact
        normalized = normalized.replaceAll("\\bnen ", "ein ");
        normalized = normalized.replace("'n ", "ein ");
        normalized = normalized.replaceAll("\\bnem ", "einem ");
        normalized = normalized.replace("'ner ", "einer ");
        // The replacement has no trailing space, so "dia schwert" already becomes "diamantschwert"
        // at this step.
        normalized = normalized.replace("dia ", "diamant");
        normalized = normalized.replace("dima ", "diamant");
        normalized = normalized.replace("dia schwert", "diamantschwert");
        normalized = normalized.replace("diamant schwert", "diamantschwert");
        normalized = normalized.replace("dia pickel", "diamantpickel");
        normalized = normalized.replace("diamant pickel", "diamantpickel");
        normalized = normalized.replace("dia spitzhacke", "diamantspitzhacke");
        normalized = normalized.replace("gebve", "gebe");
        // Merges "gebe mir" into "gib mir", after which the article is dropped, e.g. "gebe mir
        // einen stein" becomes "gib mir stein"; the trailing spaces keep "ein " from matching
        // "einen ".
        normalized = normalized.replace("gebe mir", "gib mir");
        normalized = normalized.replace("gib mir ein ", "gib mir ");
        normalized = normalized.replace("gib mir eine ", "gib mir ");
        normalized = normalized.replace("gib mir einen ", "gib mir ");
        normalized = normalized.replace("give me a ", "give me ");
        normalized = normalized.replace("give me an ", "give me ");
        // Expands command shorthand before the text reaches the model.
        normalized = normalized.replace("gm ", "gamemode ");
        normalized = normalized.replace("tp ", "teleport ");
        normalized = normalized.replace("tele ", "teleport ");
        return normalized.replaceAll("\\s+", " ").trim();
    }

    /**
     * Only give requests are recognized here; anything else returns null and goes to the provider.
     */
    private AIResponse tryProcessSimpleCommand(AIRequest request) {
        String command = normalizeGermanCommand(request.getVoiceCommand());
        if (command == null || command.isBlank()) {
            return null;
        }

        return tryProcessGiveCommand(request, command);
    }

    private AIResponse tryProcessGiveCommand(AIRequest request, String command) {
        String itemText = null;
        // The first matching prefix wins, and "give me " must precede "give " or "give me diamond"
        // would leave "me diamond" as the item text.
        for (String prefix : new String[]{"gib mir ", "gebe mir ", "geb mir ", "give me ", "give "}) {
            if (command.startsWith(prefix)) {
                itemText = command.substring(prefix.length()).trim();
                break;
            }
        }
        // A bare "gib mir" without an item falls through to the provider.
        if (itemText == null || itemText.isBlank()) {
            return null;
        }

        // The amount is read before the numbers are stripped from the text.
        int amount = extractAmount(itemText);
        // Strips numbers, articles and quantity words so only the item name remains, e.g. "32 oak
        // logs" gives amount 32 and item text "oak logs".
        itemText = itemText
                .replaceAll("\\b\\d+\\b", " ")
                .replaceAll("\\b(ein|eine|einen|a|an|stack|stacks|stk|stueck|st\u00fcck|mal|von)\\b", " ")
                .replaceAll("\\s+", " ")
                .trim();

        Material material = resolveMaterial(itemText);
        // An unresolved name, or AIR, sends the whole request to the provider instead of failing.
        if (material == null || material == Material.AIR) {
            return null;
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("player", request.getPlayerName());
        // Stores the lowercase enum name, the same form the model is told to use. The amount is an
        // Integer here, while model replies parsed below yield Double.
        parameters.put("item", material.name().toLowerCase(Locale.ROOT));
        parameters.put("amount", amount);

        List<AIAction> actions = new ArrayList<>();
        actions.add(new AIAction("give_item", parameters));

        AIResponse response = new AIResponse();
        response.setSuccess(true);
        response.setMessage("");
        response.setActions(actions);

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[AI] Direct give command parsed: " + itemText + " -> " + material.name().toLowerCase(Locale.ROOT));
        }
        return response;
    }

    /**
     * Takes the first standalone number and clamps it to 1..64, e.g. "100" gives 64 and "0" gives
     * 1, and a digit run too long for int gives 1. Without a number, any text containing "stack"
     * (including "stacks") means 64, otherwise 1.
     */
    private int extractAmount(String text) {
        Matcher matcher = Pattern.compile("\\b(\\d+)\\b").matcher(text);
        if (matcher.find()) {
            try {
                return Math.max(1, Math.min(64, Integer.parseInt(matcher.group(1))));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        if (text.contains("stack")) {
            return 64;
        }
        return 1;
    }

    /**
     * Tries three lookups in order: the fixed alias table, an exact enum name built from the
     * words, then a suffix scan over all items; returns null if none matches.
     */
    private Material resolveMaterial(String itemText) {
        if (itemText == null || itemText.isBlank()) {
            return null;
        }

        // Umlauts become two-letter forms and hyphens or underscores become spaces, so
        // "Diamant-Schwert" and "diamant_schwert" both reach the alias "diamant schwert".
        String normalized = itemText.toLowerCase(Locale.ROOT)
                .replace("\u00e4", "ae")
                .replace("\u00f6", "oe")
                .replace("\u00fc", "ue")
                .replace("\u00df", "ss")
                .replace("-", " ")
                .replace("_", " ")
                .replaceAll("\\s+", " ")
                .trim();

        // Rebuilt on every call; keys are normalized text and values are enum names, with wasser
        // and lava mapped to their bucket items.
        Map<String, String> aliases = new HashMap<>();
        aliases.put("obsidian", "OBSIDIAN");
        aliases.put("obby", "OBSIDIAN");
        aliases.put("diamantschwert", "DIAMOND_SWORD");
        aliases.put("diamant schwert", "DIAMOND_SWORD");
        aliases.put("diamond sword", "DIAMOND_SWORD");
        aliases.put("diamant", "DIAMOND");
        aliases.put("diamond", "DIAMOND");
        aliases.put("diamantblock", "DIAMOND_BLOCK");
        aliases.put("diamond block", "DIAMOND_BLOCK");
        aliases.put("commandblock", "COMMAND_BLOCK");
        aliases.put("command block", "COMMAND_BLOCK");
        aliases.put("kommandoblock", "COMMAND_BLOCK");
        aliases.put("befehlsblock", "COMMAND_BLOCK");
        aliases.put("erde", "DIRT");
        aliases.put("gras", "GRASS_BLOCK");
        aliases.put("stein", "STONE");
        aliases.put("holz", "OAK_LOG");
        aliases.put("eichenholz", "OAK_LOG");
        aliases.put("oak log", "OAK_LOG");
        aliases.put("oak logs", "OAK_LOG");
        aliases.put("glas", "GLASS");
        aliases.put("sand", "SAND");
        aliases.put("wasser", "WATER_BUCKET");
        aliases.put("lava", "LAVA_BUCKET");
        aliases.put("eisen", "IRON_INGOT");
        aliases.put("gold", "GOLD_INGOT");
        aliases.put("netherite", "NETHERITE_INGOT");
        aliases.put("redstone", "REDSTONE");
        aliases.put("tnt", "TNT");

        String alias = aliases.get(normalized);
        if (alias != null) {
            return Material.matchMaterial(alias);
        }

        // matchMaterial also returns non-item materials, so isItem limits the result to things
        // that can be given.
        Material direct = Material.matchMaterial(normalized.toUpperCase(Locale.ROOT).replace(" ", "_"));
        if (direct != null && direct.isItem()) {
            return direct;
        }

        // Suffix fallback: "sword" matches the first item in Material.values() order whose spaced
        // name ends in " sword", so the pick depends on enum order.
        for (Material material : Material.values()) {
            if (!material.isItem()) {
                continue;
            }
            String materialName = material.name().toLowerCase(Locale.ROOT).replace("_", " ");
            if (materialName.equals(normalized) || materialName.endsWith(" " + normalized)) {
                return material;
            }
        }

        return null;
    }

    /**
     * Cuts the JSON out of free text, maps it to AIResponse, then lowercases type and technical
     * values; any exception in these steps becomes a generic failure, with the raw text logged.
     */
    private AIResponse parseResponse(String rawResponse) {
        try {
            String jsonContent = extractJson(rawResponse);
            AIResponse response = parseResponseObject(jsonContent, rawResponse);
            normalizeResponse(response);
            return response;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to parse AI response: " + e.getMessage());
            plugin.getLogger().severe("AI response was: " + rawResponse);
            AIResponse errorResponse = new AIResponse();
            errorResponse.setSuccess(false);
            errorResponse.setError("Failed to parse AI response");
            return errorResponse;
        }
    }

    private AIResponse parseResponseObject(String jsonContent, String rawResponse) {
        JsonElement parsed = JsonParser.parseString(jsonContent);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("AI response JSON is not an object");
        }

        JsonObject object = parsed.getAsJsonObject();
        AIResponse response = new AIResponse();
        // A missing or null success counts as true; only an explicit false marks failure.
        response.setSuccess(!object.has("success") || object.get("success").isJsonNull() || object.get("success").getAsBoolean());
        response.setMessage(getStringOrEmpty(object, "message"));
        response.setError(getStringOrEmpty(object, "error"));

        List<AIAction> actions = new ArrayList<>();
        // A non-array actions value makes getAsJsonArray throw, which parseResponse turns into a
        // failed response.
        if (object.has("actions") && !object.get("actions").isJsonNull()) {
            JsonArray actionArray = object.getAsJsonArray("actions");
            for (JsonElement actionElement : actionArray) {
                // Non-object entries and entries without a type are skipped instead of failing the
                // whole reply.
                if (!actionElement.isJsonObject()) {
                    continue;
                }
                JsonObject actionObject = actionElement.getAsJsonObject();
                String type = getStringOrEmpty(actionObject, "type");
                if (type.isBlank()) {
                    continue;
                }

                Map<String, Object> parameters = new HashMap<>();
                if (actionObject.has("parameters") && !actionObject.get("parameters").isJsonNull() && actionObject.get("parameters").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : actionObject.getAsJsonObject("parameters").entrySet()) {
                        JsonElement value = entry.getValue();
                        if (value == null || value.isJsonNull()) {
                            continue;
                        }
                        if (value.isJsonPrimitive()) {
                            if (value.getAsJsonPrimitive().isBoolean()) {
                                parameters.put(entry.getKey(), value.getAsBoolean());
                            } else if (value.getAsJsonPrimitive().isNumber()) {
                                // Every JSON number becomes a Double, so an amount of 32 arrives
                                // as 32.0 and consumers must convert it.
                                parameters.put(entry.getKey(), value.getAsDouble());
                            } else {
                                parameters.put(entry.getKey(), value.getAsString());
                            }
                        } else {
                            // Nested objects and arrays are kept as their JSON text.
                            parameters.put(entry.getKey(), value.toString());
                        }
                    }
                }
                actions.add(new AIAction(type, parameters));
            }
        }
        response.setActions(actions);

        // Only warns: a successful reply with no actions is still returned, for example when the
        // model answers with just a message.
        if (actions.isEmpty() && response.isSuccess()) {
            plugin.getLogger().warning("AI returned no actions: " + rawResponse);
        }
        return response;
    }

    /**
     * Gson's getAsString also converts primitives, so a numeric 5 comes back as "5".
     */
    private String getStringOrEmpty(JsonObject object, String key) {
        if (object.has(key) && !object.get(key).isJsonNull()) {
            return object.get(key).getAsString();
        }
        return "";
    }

    private void normalizeResponse(AIResponse response) {
        if (response == null || response.getActions() == null) {
            return;
        }

        for (AIAction action : response.getActions()) {
            if (action.getType() != null) {
                action.setType(action.getType().toLowerCase(Locale.ROOT));
            }
            normalizeActionParameters(action.getParameters());
        }
    }

    private void normalizeActionParameters(Map<String, Object> parameters) {
        if (parameters == null) {
            return;
        }

        // Lowercases only technical values; player names and message text keep their case.
        for (String key : new String[]{"command", "item", "material", "entity", "effect", "weather", "time", "type"}) {
            Object value = parameters.get(key);
            if (value instanceof String) {
                parameters.put(key, ((String) value).trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Takes everything from the first '{' to the last '}', which drops prose or code fences around
     * the object, e.g. "Here: {...} done" becomes "{...}".
     */
    private String extractJson(String response) {
        if (response == null || response.isEmpty()) {
            throw new RuntimeException("Empty response from AI");
        }

        // Outermost brace pair as the JSON object
        int start = response.indexOf("{");
        int end = response.lastIndexOf("}");

        if (start != -1 && end != -1 && end > start) {
            return response.substring(start, end + 1);
        }

        throw new RuntimeException("No valid JSON object found in AI response: " + response);
    }

    /**
     * Builds the request from the player's name, world and location; biome and time of day are not
     * set here. The callback runs when the future completes, which may be on the async worker
     * thread rather than the caller's.
     */
    public void processVoiceCommand(Player player, String instruction, Consumer<AIResponse> callback) {
        AIRequest request = AIRequest.builder()
                .playerId(player.getUniqueId())
                .playerName(player.getName())
                .worldName(player.getWorld().getName())
                .location(player.getLocation())
                .voiceCommand(instruction)
                .timestamp(System.currentTimeMillis())
                .build();

        processRequest(request).thenAccept(callback);
    }

    /**
     * Blocks the calling thread until the request finishes; exceptions from get, such as
     * interruption, also become a failed response.
     */
    public AIResponse processVoiceCommand(AIRequest request) {
        try {
            return processRequest(request).get();
        } catch (Exception e) {
            AIResponse error = new AIResponse();
            error.setSuccess(false);
            error.setError(e.getMessage());
            return error;
        }
    }
}
