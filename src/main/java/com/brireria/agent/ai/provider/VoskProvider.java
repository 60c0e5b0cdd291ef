/*
 * Turns raw 16-bit little-endian PCM voice audio into lower-case text using locally loaded Vosk
 * models. transcribeAudio normalizes the language, gets a cached model, resamples the audio from
 * 48 kHz to the configured rate, then runs a per-call Recognizer limited to a fixed German or
 * English word list. getModel and shutdown share the model map, and both are synchronized.
 */
package com.brireria.agent.ai.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brireria.agent.config.ConfigManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.vosk.Model;
import org.vosk.Recognizer;

public class VoskProvider implements AIProvider {
    /**
     * Incoming audio is always treated as having this rate; resamplePcm16Le converts it to the
     * configured Vosk rate.
     */
    private static final int VOICECHAT_SAMPLE_RATE = 48000;

    private final ConfigManager config;
    /**
     * Keyed by normalized language, so at most two models stay open; only synchronized methods
     * touch it.
     */
    private final Map<String, Model> loadedModels = new HashMap<>();

    public VoskProvider(ConfigManager config) {
        this.config = config;
    }

    @Override
    public String sendRequest(String systemPrompt, String userPrompt) {
        throw new UnsupportedOperationException("VoskProvider does not support sending AI requests");
    }

    @Override
    public String transcribeAudio(byte[] audioData) throws Exception {
        return transcribeAudio(audioData, config.getVoskLanguage());
    }

    public String transcribeAudio(byte[] audioData, String language) throws Exception {
        // Null or empty audio returns "" without loading a model.
        if (audioData == null || audioData.length == 0) {
            return "";
        }

        String normalizedLanguage = VoskModelManager.normalizeLanguage(language);
        Model activeModel = getModel(normalizedLanguage);
        // The Recognizer gets the same configured rate the audio was just resampled to. The
        // grammar limits output to the listed phrases, with [unk] standing for anything else.
        byte[] resampled = resamplePcm16Le(audioData, VOICECHAT_SAMPLE_RATE, config.getVoskSampleRate());
        Recognizer recognizer = new Recognizer(activeModel, config.getVoskSampleRate(), getGrammar(normalizedLanguage));
        try {
            recognizer.acceptWaveForm(resampled, resampled.length);
            return extractText(recognizer.getFinalResult());
        } finally {
            recognizer.close();
        }
    }

    /**
     * Loads the configured language's model early, including any download, so the first
     * transcription does not wait on it.
     */
    public void preload() throws Exception {
        getModel(config.getVoskLanguage());
    }

    /**
     * Returns the cached model or loads it once. A relative path is resolved against the server's
     * world folder, a missing or incomplete folder triggers ensureModel, and the result is cached
     * under its normalized language.
     */
    private synchronized Model getModel(String language) throws Exception {
        String normalizedLanguage = VoskModelManager.normalizeLanguage(language);
        Model loadedModel = loadedModels.get(normalizedLanguage);
        if (loadedModel != null) {
            return loadedModel;
        }

        Path modelPath = getModelPath(normalizedLanguage);
        if (!modelPath.isAbsolute()) {
            modelPath = config.getPlugin().getServer().getWorldContainer().toPath().resolve(modelPath).normalize();
        }

        // ensureModel installs under the plugin data folder, which may differ from modelPath, so
        // the directory test below still decides whether loading goes ahead.
        if (!VoskModelManager.isValidModelDirectory(modelPath)) {
            VoskModelManager.ensureModel(config.getPlugin(), normalizedLanguage);
        }

        // Only existence is tested here, not the am/conf layout.
        if (!Files.isDirectory(modelPath)) {
            throw new IllegalStateException("Vosk model folder not found: " + modelPath);
        }

        Model model = new Model(modelPath.toString());
        loadedModels.put(normalizedLanguage, model);
        config.getPlugin().getLogger().info("Loaded Vosk " + normalizedLanguage + " model once: " + modelPath);
        return model;
    }

    /**
     * Only an exact match with the configured language string uses the configured path. For
     * example, config "en" with request "en" uses it, while config "English" with request "en"
     * falls through to the fixed relative folder.
     */
    private Path getModelPath(String language) {
        if (language.equals(config.getVoskLanguage())) {
            return Path.of(config.getVoskModelPath());
        }

        return Path.of("plugins/VoiceCommandAgent/vosk-models/" + VoskModelManager.getModelFolderName(language));
    }

    /**
     * Closes every cached model and empties the map, so a later getModel loads the model again.
     */
    public synchronized void shutdown() {
        for (Model model : loadedModels.values()) {
            model.close();
        }
        loadedModels.clear();
    }

    private String getGrammar(String language) {
        if ("de".equals(language)) {
            return "[\"commandblock\", \"command block\", \"kommando block\", \"kommandoblock\", "
                    + "\"befehls block\", \"befehlsblock\", \"gib\", \"geb\", \"gebe\", \"mir\", "
                    + "\"give\", \"me\", \"ein\", \"eine\", \"einen\", "
                    + "\"obsidian\", \"diamond\", \"diamant\", \"diamantschwert\", \"sword\", \"schwert\", \"pickaxe\", \"spitzhacke\", "
                    + "\"stone\", \"stein\", \"dirt\", \"erde\", \"grass\", \"gras\", \"sand\", \"glass\", \"glas\", "
                    + "\"wood\", \"holz\", \"oak\", \"log\", \"planks\", \"eiche\", \"eichenholz\", \"redstone\", \"tnt\", "
                    + "\"gold\", \"iron\", \"eisen\", \"netherite\", \"water\", \"wasser\", \"lava\", \"bucket\", \"eimer\", "
                    + "\"gamemode\", \"creative\", \"survival\", \"adventure\", \"spectator\", "
                    + "\"spawn\", \"teleport\", \"tp\", \"weather\", \"wetter\", \"time\", \"zeit\", \"day\", \"tag\", "
                    + "\"night\", \"nacht\", \"rain\", \"regen\", \"clear\", \"sonne\", \"sun\", \"thunder\", \"gewitter\", "
                    + "\"zombie\", \"creeper\", \"cow\", \"kuh\", \"pig\", \"schwein\", \"sheep\", \"schaf\", "
                    + "\"house\", \"haus\", \"build\", \"bau\", \"baue\", "
                    + "\"[unk]\"]";
        }

        return "[\"commandblock\", \"command block\", \"give\", \"me\", \"a\", \"an\", "
                + "\"obsidian\", \"diamond\", \"sword\", \"pickaxe\", \"stone\", \"dirt\", "
                + "\"grass\", \"sand\", \"glass\", \"wood\", \"oak\", \"log\", \"logs\", \"planks\", \"redstone\", \"tnt\", "
                + "\"gold\", \"iron\", \"netherite\", \"water\", \"lava\", \"bucket\", \"gamemode\", "
                + "\"creative\", \"survival\", \"adventure\", \"spectator\", \"spawn\", \"teleport\", \"tp\", "
                + "\"weather\", \"time\", \"day\", \"night\", \"rain\", \"clear\", \"sun\", \"thunder\", "
                + "\"zombie\", \"creeper\", \"cow\", \"pig\", \"sheep\", \"house\", \"build\", "
                + "\"[unk]\"]";
    }

    /**
     * Reads the "text" field of the final-result JSON. A missing field yields "", and any other
     * value is trimmed and lower-cased.
     */
    private static String extractText(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        if (!object.has("text")) {
            return "";
        }
        return object.get("text").getAsString().trim().toLowerCase(Locale.ROOT);
    }

    // Linear interpolation between neighbouring 16-bit little-endian samples.
    private static byte[] resamplePcm16Le(byte[] input, int inputRate, int outputRate) {
        // Equal rates return the input array itself.
        if (inputRate == outputRate) {
            return input;
        }

        short[] samples = bytesToShorts(input);
        // The output length scales by outputRate/inputRate, with a minimum of one sample. For
        // example, 960 samples at 48 kHz resampled to 16 kHz gives round(960 × 1/3) = 320.
        int outputLength = Math.max(1, (int) Math.round(samples.length * ((double) outputRate / inputRate)));
        short[] resampled = new short[outputLength];
        for (int index = 0; index < outputLength; index++) {
            // Maps each output sample back to a source position. From 48000 to 16000, index 1 maps
            // to 3.0, giving left 3, fraction 0, so sample 3 is copied. From 16000 to 48000, index
            // 1 maps to 0.333, blending samples 0 and 1.
            double sourceIndex = index * ((double) inputRate / outputRate);
            // Both neighbours are clamped to the last sample, so positions past the end repeat it.
            int leftIndex = Math.min(samples.length - 1, (int) Math.floor(sourceIndex));
            int rightIndex = Math.min(samples.length - 1, leftIndex + 1);
            double fraction = sourceIndex - leftIndex;
            double value = samples[leftIndex] * (1.0 - fraction) + samples[rightIndex] * fraction;
            // Rounded and clamped to the 16-bit range before the cast, so the value cannot wrap.
            resampled[index] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
        return shortsToBytes(resampled);
    }

    private static short[] bytesToShorts(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops a trailing odd byte.
        short[] samples = new short[bytes.length / Short.BYTES];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = buffer.getShort();
        }
        return samples;
    }

    private static byte[] shortsToBytes(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }
}
