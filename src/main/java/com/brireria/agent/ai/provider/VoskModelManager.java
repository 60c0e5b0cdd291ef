/*
 * Makes sure a German or English Vosk speech model exists under the plugin data folder's
 * vosk-models directory, downloading and unpacking the zip from the public Vosk model site when it
 * is absent. The requested language is first normalized to "de" or "en", and that choice fixes the
 * folder name, the download name and the path that is checked. I/O failures are logged rather than
 * thrown.
 */
package com.brireria.agent.ai.provider;

import com.brireria.agent.VoiceCommandAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VoskModelManager {
    private static final String MODEL_BASE_URL = "https://alphacephei.com/vosk/models/";
    private static final String DE_MODEL = "vosk-model-small-de-0.15";
    private static final String EN_MODEL = "vosk-model-small-en-us-0.15";

    private VoskModelManager() {
    }

    /**
     * Uses the language from the plugin's configuration.
     */
    public static void ensureModel(VoiceCommandAgent plugin) {
        ensureModel(plugin, plugin.getConfigManager().getLanguage());
    }

    /**
     * Returns early when the folder is already valid, so a usable model is never fetched twice. On
     * IOException it logs and returns normally, so callers must check the folder again themselves.
     */
    public static void ensureModel(VoiceCommandAgent plugin, String requestedLanguage) {
        String language = normalizeLanguage(requestedLanguage);
        String modelFolder = getModelFolderName(language);
        Path modelRoot = plugin.getDataFolder().toPath().resolve("vosk-models");
        Path modelPath = modelRoot.resolve(modelFolder);

        try {
            Files.createDirectories(modelRoot);
            if (isValidModelDirectory(modelPath)) {
                plugin.getLogger().info("Vosk model ready: " + modelPath);
                return;
            }

            plugin.getLogger().info("Downloading Vosk model " + modelFolder + "...");
            // The archive is extracted into modelRoot, not modelPath, so the recheck below passes
            // only if the archive's top folder has the same name as modelFolder.
            Path zipPath = modelRoot.resolve(modelFolder + ".zip");
            downloadModel(modelFolder, zipPath);
            extractZip(zipPath, modelRoot);
            // Runs only when download and extraction both succeeded; after a failure the zip
            // stays, and the next attempt overwrites it.
            Files.deleteIfExists(zipPath);

            if (isValidModelDirectory(modelPath)) {
                plugin.getLogger().info("Vosk model installed: " + modelPath);
            } else {
                plugin.getLogger().warning("Vosk model download finished, but the model folder looks incomplete: " + modelPath);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not prepare Vosk model " + modelFolder + ": " + exception.getMessage());
        }
    }

    /**
     * After trimming and lower-casing, anything not starting with "en" falls back to German,
     * including null and blank input. For example, " English" gives "en" and "fr" gives "de".
     */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return "de";
        }
        String normalized = language.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("en") || normalized.startsWith("english")) {
            return "en";
        }
        return "de";
    }

    public static String getModelFolderName(String language) {
        return "en".equals(normalizeLanguage(language)) ? EN_MODEL : DE_MODEL;
    }

    /**
     * A model counts as present when its am and conf subfolders exist; their contents are not
     * checked.
     */
    public static boolean isValidModelDirectory(Path modelPath) {
        return Files.isDirectory(modelPath)
                && Files.isDirectory(modelPath.resolve("am"))
                && Files.isDirectory(modelPath.resolve("conf"));
    }

    private static void downloadModel(String modelFolder, Path zipPath) throws IOException {
        URL url = new URL(MODEL_BASE_URL + modelFolder + ".zip");
        try (InputStream input = url.openStream()) {
            Files.copy(input, zipPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void extractZip(Path zipPath, Path targetRoot) throws IOException {
        try (ZipInputStream zipInput = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                // Each entry is resolved and normalized against the target root. An entry that
                // escapes it, such as one starting with ../, aborts the whole extraction with an
                // IOException, and files already written stay in place.
                Path destination = targetRoot.resolve(entry.getName()).normalize();
                if (!destination.startsWith(targetRoot)) {
                    throw new IOException("Blocked unsafe zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(zipInput, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                zipInput.closeEntry();
            }
        }
    }
}
