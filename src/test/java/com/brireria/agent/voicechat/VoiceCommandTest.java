package com.brireria.agent.voicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brireria.agent.TestServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Speech made with espeak-ng and sox, said into voice chat with the console host's "say" line. */
class VoiceCommandTest {
    private static final Logger PLUGIN_LOG = Logger.getLogger("VoiceCommandAgent");
    /**
     * Log lines come from the plug-in's threads while the tests' checks stream the list, hence a
     * copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @TempDir
    Path folder;

    @BeforeEach
    void listen() {
        // The logger is static and outlives each test, so the handler is removed after every test;
        // otherwise handlers from earlier tests would pile up on it.
        PLUGIN_LOG.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        PLUGIN_LOG.removeHandler(handler);
    }

    @Test
    void theHeldBlockTurnsSpokenWishesIntoItemsAndAiActionsCountingEachUse() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Slot 30 of the gameplay menu switches the language to English; slot 12 of the main
            // menu gives the block held in hand.
            server.run("op", "/vcmd", "click 14", "click 30", "close", "/vcmd", "click 12", "close");
            // The key is entered for the default provider, openrouter, which the check on
            // ai.openrouter.api_key then waits for.
            server.run("/vcmd", "click 13", "click 12", "sk-test-key-123");
            server.await(() -> "sk-test-key-123".equals(server.plugin().getConfig().getString("ai.openrouter.api_key")), "the key saved");

            server.run(say("diamond", "command block give me diamond"));
            awaitUses(server, "1/10");
            assertEquals(1, count(server, Material.DIAMOND));
            server.run(say("sword", "command block give me a diamond sword"));
            awaitUses(server, "2/10");
            assertEquals(1, count(server, Material.DIAMOND_SWORD));
            server.run(say("rain", "command block weather rain"));
            awaitUses(server, "3/10");
            // The spoken weather wish comes back as the chat message "weather rain".
            assertTrue(server.messages().contains("weather rain"), server.messages().toString());
        }
    }

    @Test
    void nothingIsRecordedWithoutTheBlockOrInCooldownAndSpeechWithoutTheTriggerRunsNothing() throws Exception {
        try (TestServer server = speakingServer()) {
            String diamond = say("diamond", "command block give me diamond");
            // Each refused say is followed at once by one that is recorded: a recording wrongly opened
            // by the first would swallow the second.
            server.run("enderchest", diamond, "take", say("plain", "give me diamond"));
            // Exactly one missed trigger: the plain "give me diamond" line.
            server.await(() -> logged("Trigger word not found") == 1, "the trigger missed in " + log);
            // Session limit 1: this use starts the cooldown, so the next diamond line is refused.
            server.setConfig("gameplay.cooldown.session_uses", 1).run(diamond);
            awaitUses(server, "1/1");
            server.run(diamond);
            // With cooldowns off, the bare trigger opens a session that holds no command.
            server.setConfig("gameplay.cooldown.enabled", false).run(say("trigger", "command block"));
            server.awaitMessage("No command detected after trigger word");
            // Three finalised sessions: the plain line, the accepted diamond and the bare trigger;
            // the lines refused for a missing block or a cooldown finalise none.
            assertEquals(3, logged("Finalizing session"), log.toString());
            assertEquals(1, count(server, Material.DIAMOND));
        }
    }

    @Test
    void theConfiguredTriggerComesFirstAndARecordingEndsAtItsMaximumLength() throws Exception {
        try (TestServer server = speakingServer()) {
            // Normalised like the transcript, and tried before the built-in aliases: only "rain" is left.
            server.setConfig("voice.trigger_word", "Weather").run(say("rain", "command block weather rain"));
            server.await(() -> server.messages().contains("rain"), "\"rain\" in " + server.messages());
            assertTrue(server.messages().stream().noneMatch(m -> m.contains("weather")), server.messages().toString());

            // Packets keep coming through the pause (speech 0-1.7 s and 3.3-4.8 s), so only the maximum
            // length splits the two wishes.
            server.setConfig("voice.trigger_word", "command block").setConfig("voice.recording.max_duration_ms", 2700);
            server.run(say("two", "command block give me diamond <break time=\"1600ms\"/> command block weather rain"));
            server.await(() -> count(server, Material.DIAMOND) == 1 && server.messages().contains("weather rain"),
                    "a diamond and \"weather rain\" in " + server.messages());
        }
    }

    @Test
    void switchingTheLanguageReloadsTheModelAndStopClosesIt() throws Exception {
        // Declared outside the try so the test can close it itself and check the model map
        // afterwards; the try then closes it a second time.
        TestServer server = TestServer.start(folder);
        try (server) {
            server.run("op", "/vcmd", "click 14", "click 30");
            Map<?, ?> english = models(server);
            assertEquals(Set.of("en"), english.keySet());
            // The old map is emptied while a fresh read again finds "en", so the round trip
            // through the language setting replaced the provider that held the map.
            server.run("click 30", "click 30");
            assertTrue(english.isEmpty(), "the first English model is closed");
            assertEquals(2, logged("Loaded Vosk en model"), log.toString());
            english = models(server);
            assertEquals(Set.of("en"), english.keySet());
            server.close();
            assertTrue(english.isEmpty(), "stop closes the model");
        }
    }

    /** The server with language en, an API key and the block in hand. */
    private TestServer speakingServer() throws Exception {
        TestServer server = TestServer.start(folder);
        server.setConfig("language", "en").setConfig("ai.openrouter.api_key", "sk-test-key-123");
        // run returns the server itself, so it can be handed straight back.
        return server.run("op", "/vcmd", "click 12", "close");
    }

    /**
     * The console line saying the text, spoken as the README shows but with a 40 ms gap between words
     * (without it "a diamond sword" is often heard as "[unk] sword") and without sox's random dither;
     * SSML tags are read where the text has them.
     */
    private String say(String name, String text) throws Exception {
        Path raw = folder.resolve(name + "-raw.wav");
        Path wav = folder.resolve(name + ".wav");
        // -m makes espeak-ng read the SSML markup; it is passed only when the text contains a tag.
        run(text.contains("<") ? new String[] {"espeak-ng", "-g", "4", "-m", "-w", raw.toString(), text}
                : new String[] {"espeak-ng", "-g", "4", "-w", raw.toString(), text});
        // Resampled to 48 kHz, mono, 16 bits; -D turns off the dither.
        run("sox", "-D", raw.toString(), "-r", "48000", "-c", "1", "-b", "16", wav.toString());
        return "say " + wav;
    }

    private static void run(String... command) throws Exception {
        // Standard error is merged into the output, and the output is read fully before waitFor,
        // so a failing tool's messages show in the assertion.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
    }

    private long logged(String text) {
        return log.stream().filter(line -> line.contains(text)).count();
    }

    private static void awaitUses(TestServer server, String uses) throws InterruptedException {
        server.await(() -> server.player().getInventory().getItemInMainHand().describe().contains("Session: " + uses + " |"),
                "session uses " + uses);
    }

    private static int count(TestServer server, Material type) {
        return Arrays.stream(server.player().getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /** The Vosk models the plug-in's voice provider holds loaded, by language. */
    private static Map<?, ?> models(TestServer server) throws Exception {
        // The AI manager's currentVoiceProvider field holds the voice provider, and that
        // provider's loadedModels field holds the map.
        return (Map<?, ?>) field(field(server.plugin().getAiManager(), "currentVoiceProvider"), "loadedModels");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
