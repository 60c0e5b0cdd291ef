/*
 * Drives the /vcmd admin menus as a player would, through a TestServer that takes scripted lines:
 * "op", "click N" on a slot of the open inventory, "close", and plain chat answers to prompts. It
 * then reads config.yml from disk to see what each action saved. Each test starts its own server
 * in a fresh temporary folder, and try-with-resources closes it. The helper ask is the common step
 * for prompts: it clicks a slot, types the answer, waits for the value on disk and then for the
 * menu to reopen.
 */
package com.brireria.agent.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brireria.agent.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /vcmd menus as an op uses them: what the player is shown and what config.yml then holds. */
class MenuTest {
    /**
     * Titles are compared as endings of the open inventory's title, so whatever the title starts
     * with does not matter.
     */
    private static final String MAIN = "Voice Command Agent", AI = "KI Einstellungen", PROVIDERS = "Select AI Provider",
            GAMEPLAY = "Gameplay Settings", SECURITY = "Security Settings";

    /**
     * JUnit gives each test its own empty folder, so each server starts from a default config.
     */
    @TempDir
    Path folder;

    @Test
    void vcmdAndAliasesOpenTheMenuForAdminsAndReloadAndDebugWork() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            // Before "op" the player lacks permission: the command is refused and no inventory is
            // open.
            s.run("/vcmd");
            s.awaitMessage("You do not have permission to do that.");
            assertNull(s.player().getOpenInventory());
            s.run("op");
            for (String command : List.of("/vcmd", "/vca", "/voiceagent", "/voicecommandblock")) {
                // Closing first makes the following check see the menu this alias opened, not the
                // one left open by the previous alias.
                s.run("close", command);
                assertMenu(s, MAIN);
            }
            s.run("/vcmd debug");
            s.awaitMessage("Debug mode enabled");
            // Read from config.yml, so the toggle must have been saved to disk, not only changed
            // in memory.
            assertEquals(true, disk(s, "debug"));

            // An admin edits config.yml by hand: provider and key take effect after /vcmd reload.
            editDisk(s, "ai.provider", "openai");
            editDisk(s, "ai.openai.api_key", "sk-test-key-123");
            s.run("/vcmd reload");
            s.awaitMessage("Configuration reloaded!");
            s.run("/vcdebug send_message message=reloaded-provider-answers");
            s.awaitMessage("reloaded-provider-answers");
        }
    }

    @Test
    void mainMenuItemsAnswerGiveToggleDebugAndReload() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            // Slots 10 and 11 of the main menu only answer with a message; slot 12 puts a command
            // block in the player's inventory.
            s.run("op", "/vcmd", "click 10", "click 11");
            s.awaitMessage("Command history coming soon!");
            s.awaitMessage("Statistics coming soon!");
            s.run("click 12");
            s.awaitMessage("Voice Command Block given!");
            assertTrue(holds(s, Material.COMMAND_BLOCK));

            s.run("/vcmd", "click 16");
            s.awaitMessage("Debug: §aON");
            assertEquals(true, disk(s, "debug"));
            // The item in slot 16 is redrawn with the new state.
            assertTrue(item(s, 16).contains("Debug: ON"), item(s, 16));

            editDisk(s, "gameplay.cooldown.session_uses", 3);
            s.run("click 22");
            s.awaitMessage("Config reloaded!");
            s.run("/vcmd", "click 14");
            // The gameplay menu, opened by slot 14, shows 3, the value written by hand before slot
            // 22 reloaded the config.
            assertTrue(item(s, 11).contains("Current: 3"), item(s, 11));
        }
    }

    @Test
    void aiSettingsSwitchProviderAndSaveKeyModelAndTimeout() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            // Slot 13 opens the AI settings and slot 10 the provider list; slot 22 of the list
            // leads back to the AI settings.
            s.run("op", "/vcmd", "click 13", "click 10");
            assertMenu(s, PROVIDERS);
            s.run("click 22");
            assertMenu(s, AI);
            s.run("click 10", "click 11");
            s.awaitMessage("AI Provider set to: §eOPENAI");
            assertEquals("openai", disk(s, "ai.provider"));
            assertMenu(s, AI);

            // After "sk-short" is refused the prompt stays open, so the next chat line is taken as
            // the key without clicking again.
            s.run("click 12", "sk-short");
            s.awaitMessage("Invalid input for API_KEY");
            s.run("sk-test-key-123");
            awaitDisk(s, "ai.openai.api_key", "sk-test-key-123");
            awaitMenu(s, AI);
            // The key is shown masked as its first four and last four characters:
            // "sk-test-key-123" becomes "sk-t" + "..." + "-123".
            assertTrue(item(s, 12).contains("Current: sk-t...-123"), item(s, 12));
            ask(s, 14, "my-model", "ai.openai.model", "my-model", AI);
            ask(s, 16, "12", "ai.request_timeout", 12, AI);
            s.run("click 12", "cancel");
            s.awaitMessage("Input cancelled");
            // After the cancel the next line is plain chat; the 300 ms wait gives a wrongly kept
            // prompt time to save it before the key is checked.
            s.run("another-key-456", "wait 300");
            assertEquals("sk-test-key-123", disk(s, "ai.openai.api_key"));

            // The provider in use follows the choice: OpenAI with its key answers, the others name
            // their host in the 401 for the missing key.
            s.run("/vcdebug send_message message=openai-answers");
            s.awaitMessage("openai-answers");
            // Each row holds the provider's slot in the list, the value saved as ai.provider and
            // the host expected in the 401 message.
            String[][] others = {{"13", "gemini", "generativelanguage.googleapis.com"},
                {"15", "openrouter", "openrouter.ai"}, {"17", "huggingface", "router.huggingface.co"}};
            for (String[] provider : others) {
                s.run("/vcmd", "click 13", "click 10", "click " + provider[0]);
                assertEquals(provider[1], disk(s, "ai.provider"));
                s.run("/vcdebug hello");
                s.awaitMessage(provider[2] + " answered HTTP 401");
            }
            s.run("/vcmd", "click 13", "click 22");
            assertMenu(s, MAIN);
        }
    }

    @Test
    void gameplaySettingsToggleSaveNumbersAndSwitchLanguage() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            s.run("op", "/vcmd", "click 14", "click 10", "click 20");
            // After the clicks on slots 10 and 20, cooldowns are off and OP commands are allowed,
            // both on disk and in the item text.
            assertEquals(false, disk(s, "gameplay.cooldown.enabled"));
            assertEquals(true, disk(s, "gameplay.limits.allow_op_commands"));
            assertTrue(item(s, 10).contains("Cooldown: Disabled") && item(s, 20).contains("OP Commands: Allowed"));

            // "abc" is refused as a number and the prompt stays open for "7".
            s.run("click 11", "abc");
            s.awaitMessage("Invalid input for NUMBER");
            s.run("7");
            awaitDisk(s, "gameplay.cooldown.session_uses", 7);
            awaitMenu(s, GAMEPLAY);
            ask(s, 12, "60", "gameplay.cooldown.total_uses", 60, GAMEPLAY);
            ask(s, 13, "5", "gameplay.cooldown.cooldown_duration_minutes", 5, GAMEPLAY);
            ask(s, 21, "200", "gameplay.limits.max_build_blocks", 200, GAMEPLAY);
            ask(s, 22, "20", "gameplay.limits.max_build_radius", 20, GAMEPLAY);
            ask(s, 28, "900", "gameplay.limits.token_limit_per_request", 900, GAMEPLAY);
            ask(s, 29, "25", "gameplay.limits.max_execution_time_seconds", 25, GAMEPLAY);
            assertTrue(item(s, 11).contains("Current: 7"), item(s, 11));

            // A CopyOnWriteArrayList lets the polling check stream the list while log records are
            // still being added.
            List<String> logs = new CopyOnWriteArrayList<>();
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    logs.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            // The handler is attached only around the language switch and removed in finally, so
            // it does not stay on the plug-in's logger if an assertion fails.
            s.plugin().getLogger().addHandler(handler);
            try {
                s.run("click 30");
                s.awaitMessage("Sprache gesetzt auf: §eEnglish");
                assertEquals("en", disk(s, "language"));
                // Switching the language also points the Vosk model path at the English model.
                assertTrue(String.valueOf(disk(s, "voice.vosk.model_path")).endsWith("vosk-model-small-en-us-0.15"));
                assertTrue(item(s, 30).contains("Sprache: English"), item(s, 30));
                s.await(() -> logs.stream().anyMatch(l -> l.startsWith("Loaded Vosk en model")), "the English model loaded");
            } finally {
                s.plugin().getLogger().removeHandler(handler);
            }
            // Slot 49 of the gameplay menu leads back to the main menu.
            s.run("click 49");
            assertMenu(s, MAIN);
        }
    }

    @Test
    void securitySettingsEditWhitelistBlacklistAndRadius() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            s.run("op", "/vcmd", "click 15", "click 10");
            // Slot 10 of the security menu turns the whitelist on.
            assertEquals(true, disk(s, "security.whitelist.enabled"));
            assertTrue(item(s, 10).contains("Whitelist: Enabled"), item(s, 10));

            ask(s, 11, "Alex", "security.whitelist.players", List.of("Alex"), SECURITY);
            s.awaitMessage("Added Alex to whitelist");
            assertTrue(item(s, 11).contains("Count: 1"), item(s, 11));
            // Removing a name that is not on the list only reports it and returns to the menu;
            // nothing is saved.
            s.run("click 12", "Bob");
            s.awaitMessage("Bob is not whitelisted");
            awaitMenu(s, SECURITY);
            // Removing the only name saves an empty list.
            ask(s, 12, "Alex", "security.whitelist.players", List.of(), SECURITY);
            s.awaitMessage("Removed Alex from whitelist");

            ask(s, 19, "ban", "security.blacklist.commands", List.of("ban"), SECURITY);
            s.awaitMessage("Blacklisted command: ban");
            ask(s, 20, "ban", "security.blacklist.commands", List.of(), SECURITY);
            s.awaitMessage("Removed ban from blacklist");
            ask(s, 28, "30", "security.max_radius_from_player", 30, SECURITY);
            s.run("click 49");
            assertMenu(s, MAIN);
        }
    }

    @Test
    void clicksInMenusAreCancelledAndClosedMenusForgotten() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            s.run("op", "/vcmd");
            // The inventory is kept so that the very same window can be reopened after it has been
            // closed.
            Inventory menu = s.player().getOpenInventory();
            s.run("click 10");
            // The click was cancelled: the book is still in slot 10 and not in the player's
            // inventory.
            assertNotNull(menu.getItem(10));
            assertFalse(holds(s, Material.BOOK));

            // Once closed, the same window is an ordinary inventory: the click is not handled and
            // the item can be taken.
            s.run("close");
            // Opened directly rather than through /vcmd, so the plug-in no longer treats this
            // window as its menu.
            s.player().openInventory(menu);
            s.run("click 10");
            assertTrue(holds(s, Material.BOOK));
            // Only the first click was handled, so the answer appears once.
            assertEquals(1, s.messages().stream().filter(m -> m.contains("Command history coming soon!")).count());
        }
    }

    @Test
    void chatInputIsValidatedPerKindAndCancelled() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            // The key prompt belongs to the provider in use, which the save path below shows is
            // openrouter by default; "0123456789" is refused.
            s.run("op", "/vcmd", "click 13", "click 12", "0123456789");
            s.awaitMessage("Invalid input for API_KEY");
            // The surrounding spaces are trimmed before the key is checked and saved.
            s.run("  sk-12345678  ");
            awaitDisk(s, "ai.openrouter.api_key", "sk-12345678");
            awaitMenu(s, AI);

            // 2147483648 is one above Integer.MAX_VALUE, so it is refused as a number rather than
            // wrapping around.
            s.run("click 16", "2147483648");
            s.awaitMessage("Invalid input for NUMBER");
            // "CANCEL" in capitals also cancels, and the timeout stays at its default of 10.
            s.run("CANCEL");
            s.awaitMessage("Input cancelled");
            assertEquals(10, disk(s, "ai.request_timeout"));

            s.run("/vcmd", "click 15", "click 11", "Al", "Bad-Name");
            // Both "Al" and "Bad-Name" are refused within the same prompt, so the message appears
            // twice; "Ab_1" is then accepted.
            assertEquals(2, s.messages().stream().filter(m -> m.contains("Invalid input for PLAYER_NAME")).count());
            ask(s, 11, "Ab_1", "security.whitelist.players", List.of("Ab_1"), SECURITY);
        }
    }

    /**
     * Waits for the disk first and the menu second, so that the next click lands in the reopened
     * menu and not in chat.
     */
    private static void ask(TestServer s, int slot, String answer, String path, Object saved, String menu) throws Exception {
        s.run("click " + slot, answer);
        awaitDisk(s, path, saved);
        awaitMenu(s, menu);
    }

    /** config.yml edited by hand, as an admin would before a reload. */
    private static void editDisk(TestServer s, String path, Object value) throws Exception {
        // The plug-in's config.yml under the server's folder is loaded, changed at one path and
        // written back; the running plug-in only sees the change after a reload.
        File file = new File(s.folder(), "plugins/VoiceCommandAgent/config.yml");
        FileConfiguration config = FileConfiguration.load(file);
        config.set(path, value);
        config.save(file);
    }

    private static Object disk(TestServer s, String path) {
        try {
            // Any failure yields null, so a file caught mid-write makes awaitDisk poll again
            // rather than fail.
            return s.configOnDisk().get(path);
        } catch (Exception e) {
            return null; // read while being written
        }
    }

    private static void awaitDisk(TestServer s, String path, Object value) throws InterruptedException {
        // The comparison uses equals, so the expected value must have the type the loader returns,
        // e.g. 12 as an Integer, not the string "12".
        s.await(() -> value.equals(disk(s, path)), path + " = " + value + " in config.yml");
    }

    private static void awaitMenu(TestServer s, String title) throws InterruptedException {
        s.await(() -> {
            Inventory open = s.player().getOpenInventory();
            return open != null && open.getTitle().endsWith(title);
        }, "the menu " + title);
    }

    private static void assertMenu(TestServer s, String title) {
        Inventory open = s.player().getOpenInventory();
        assertTrue(open != null && open.getTitle().endsWith(title), open == null ? "no menu" : open.getTitle());
    }

    private static String item(TestServer s, int slot) {
        // Expects an open menu with an item in the slot; describe gives the item's text for the
        // contains checks.
        return s.player().getOpenInventory().getItem(slot).describe();
    }

    private static boolean holds(TestServer s, Material type) {
        // Empty slots come back as null and are skipped.
        return Arrays.stream(s.player().getInventory().getContents()).anyMatch(i -> i != null && i.getType() == type);
    }
}
