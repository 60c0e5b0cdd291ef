/*
 * Plays out the Voice Command Block's life through a TestServer: getting it from the menu or by
 * crafting, using it with chat lines that start with "commandblock", and checking the result two
 * ways. One is the held stack's text from describe; the other is the block's record, fetched from
 * the plug-in's database by the id the item manager reads from the stack. Limits are made small
 * with setConfig before the block is used. The helpers held, id and record chain the stack in hand
 * to its record.
 */
package com.brireria.agent.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brireria.agent.TestServer;
import com.brireria.agent.data.VoiceCommandItem;

/** The Voice Command Block as a player gets and uses it: its records, use limits and cooldowns. */
class VoiceCommandBlockTest {
    /**
     * Each accepted use of this line gives one diamond, so diamonds() counts the successful uses.
     */
    private static final String USE = "commandblock give me diamond";

    @TempDir
    Path folder;

    @Test
    void menuAndRecipeGiveBlocksWithOwnIdsRecordsAndLore() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("op", "/vcmd", "click 12", "craft");
            server.awaitMessage("Voice Command Block given!");
            ItemStack given = server.player().getInventory().getItem(0);
            ItemStack crafted = server.player().getInventory().getItem(1);
            // The recipe's result carries an id of its own; comparing it with the crafted block
            // shows that crafting gives a new one.
            UUID recipeId = server.plugin().getItemManager().getItemId(Bukkit.getServer().getRecipes().get(0).getResult());
            UUID givenId = id(server, given);
            UUID craftedId = id(server, crafted);
            assertTrue(givenId != null && craftedId != null, "both are Voice Command Blocks");
            assertNotEquals(givenId, craftedId);
            assertNotEquals(recipeId, craftedId, "a craft gets a fresh block, not the recipe's");
            for (ItemStack block : new ItemStack[] {given, crafted}) {
                VoiceCommandItem record = record(server, block);
                assertEquals(server.player().getUniqueId(), record.getOwnerId());
                assertEquals(0, record.getTotalUses());
                assertFalse(record.isDestroyed());
                // With the default limits of 10 uses per session and 50 in total, a new block
                // shows 0/10 and 0/50.
                assertTrue(block.describe().endsWith("\"Voice Command Block\" | Session: 0/10 | Total: 0/50 | Status: Ready"),
                        block.describe());
            }
        }
    }

    @Test
    void chatUsesCountUntilTheSessionLimitStartsACooldownThatEndsByItself() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.setConfig("gameplay.cooldown.session_uses", 2).setConfig("gameplay.cooldown.total_uses", 5)
                    .setConfig("gameplay.cooldown.cooldown_duration_minutes", 1);
            server.run("op", "/vcmd", "click 12", USE);
            awaitLore(server, "Session: 1/2 | Total: 1/5 | Status: Ready");
            // A cooldown time of 0 means no cooldown is running.
            assertEquals(0, record(server, held(server)).getCooldownUntil());

            // A failed command (no API key: the provider's 401) counts no use.
            server.run("commandblock build a tower");
            server.awaitMessage("Fehler");
            assertEquals(1, record(server, held(server)).getTotalUses());

            server.run(USE);
            // With a session limit of 2, the second use starts a 60-second cooldown. The lore
            // shows the remaining seconds, such as "59s", which the contains check matches by its
            // leading "5".
            awaitLore(server, "Session: 2/2 | Total: 2/5 | Status: 5");
            long until = record(server, held(server)).getCooldownUntil();
            assertTrue(Math.abs(until - System.currentTimeMillis() - 60_000) < 5_000, "a minute's cooldown");

            server.messages().clear();
            server.run(USE);
            // The message at once says 50 to 59 seconds; the refused use adds nothing to the
            // total.
            assertTrue(server.messages().get(0).matches("§cCooldown active! Wait 5\\d seconds\\."), server.messages().toString());
            assertEquals(2, record(server, held(server)).getTotalUses());

            VoiceCommandItem record = record(server, held(server));
            // Saving the record with only 4 s left lets the lore be seen counting down and then
            // resetting the session count and the cooldown with no further use.
            record.setCooldownUntil(System.currentTimeMillis() + 4_000);
            server.plugin().getDatabaseManager().saveItem(record);
            server.await(() -> held(server).describe().matches(".*Session: 2/2 \\| Total: 2/5 \\| Status: [0-3]s"),
                    "the lore counting down");
            awaitLore(server, "Session: 0/2 | Total: 2/5 | Status: Ready");
            assertEquals(0, record(server, held(server)).getCooldownUntil());

            server.run(USE);
            awaitLore(server, "Session: 1/2 | Total: 3/5 | Status: Ready");
            // Three diamonds from the three accepted uses; the failed and the refused lines gave
            // none.
            assertEquals(3, diamonds(server));
        }
    }

    @Test
    void atTheTotalLimitTheBlockIsDestroyedOnItsNextUse() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // With a total of 2, the third use finds the limit reached and destroys the block.
            server.setConfig("gameplay.cooldown.total_uses", 2);
            server.run("op", "/vcmd", "click 12", USE);
            awaitLore(server, "Total: 1/2");
            server.run(USE);
            awaitLore(server, "Session: 2/10 | Total: 2/2 | Status: Ready");
            UUID id = id(server, held(server));
            // The copy keeps the same id, so after the original is gone its record already marks
            // it destroyed.
            ItemStack copy = held(server).clone();
            server.run(USE);
            server.awaitMessage("§cThis Voice Command Block has reached its maximum uses and is destroyed!");
            assertEquals(Material.AIR, held(server).getType());
            assertTrue(server.plugin().getDatabaseManager().getItem(id).isDestroyed());
            assertEquals(2, diamonds(server));

            server.player().getInventory().setItemInMainHand(copy);
            server.run(USE);
            server.awaitMessage("§cThis Voice Command Block is destroyed!");
            assertEquals(2, diamonds(server));
        }
    }

    @Test
    void closingTheEnderChestResetsABlockWhoseCooldownRanOut() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.setConfig("gameplay.cooldown.session_uses", 1);
            server.run("op", "/vcmd", "click 12", USE);
            // Session limit 1: the first use starts the cooldown, shown in minutes as 19m right
            // after it starts.
            awaitLore(server, "Session: 1/1 | Total: 1/50 | Status: 19m");

            // Closed while the cooldown still runs: nothing changes.
            server.run("enderchest");
            ItemStack stored = server.player().getEnderChest().getItem(0);
            VoiceCommandItem record = record(server, stored);
            assertEquals(1, record.getSessionUses());
            assertTrue(record.getCooldownUntil() > System.currentTimeMillis());

            // Set 1 ms in the past, so the cooldown counts as run out when the chest is closed
            // again.
            record.setCooldownUntil(System.currentTimeMillis() - 1);
            server.plugin().getDatabaseManager().saveItem(record);
            server.run("enderchest");
            // The same stack in the ender chest is rewritten in place, so the reference taken
            // earlier shows the reset.
            assertTrue(stored.describe().endsWith("Session: 0/1 | Total: 1/50 | Status: Ready"), stored.describe());
            assertEquals(0, record(server, stored).getCooldownUntil());
            assertEquals(0, record(server, stored).getSessionUses());
        }
    }

    @Test
    void recordsSurviveARestartAndABlockWithoutARecordIsRefused() throws Exception {
        ItemStack block;
        // Both of the first two servers use folder "a", so the second starts with the first one's
        // database; "b" starts empty.
        try (TestServer server = TestServer.start(folder.resolve("a"))) {
            server.run("op", "/vcmd", "click 12", USE);
            awaitLore(server, "Session: 1/10 | Total: 1/50");
            // A clone keeps the stack as the first server left it, after that server is closed.
            block = held(server).clone();
            server.run("stop");
        }
        try (TestServer server = TestServer.start(folder.resolve("a"))) {
            // A clone is put in hand so that the block itself keeps the first server's lore for
            // the third server.
            server.player().getInventory().setItemInMainHand(block.clone());
            assertEquals(1, record(server, held(server)).getTotalUses());
            server.run(USE);
            awaitLore(server, "Session: 2/10 | Total: 2/50");
        }
        // Another server's database has no record of this block: the command is refused, silently.
        try (TestServer server = TestServer.start(folder.resolve("b"))) {
            server.player().getInventory().setItemInMainHand(block);
            assertNull(record(server, block));
            server.run(USE);
            assertEquals(List.of(), server.messages());
            assertEquals(0, diamonds(server));
            // The lore is left as the first server wrote it, 1/50, although the record on "a" now
            // says 2.
            assertTrue(block.describe().endsWith("Session: 1/10 | Total: 1/50 | Status: Ready"));
        }
    }

    private static ItemStack held(TestServer server) {
        return server.player().getInventory().getItemInMainHand();
    }

    private static UUID id(TestServer server, ItemStack block) {
        return server.plugin().getItemManager().getItemId(block);
    }

    private static VoiceCommandItem record(TestServer server, ItemStack block) {
        return server.plugin().getDatabaseManager().getItem(id(server, block));
    }

    private static int diamonds(TestServer server) {
        // Stacks are summed by amount, so the count holds however the diamonds are stacked.
        return Arrays.stream(server.player().getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum();
    }

    /** Waits until the held block's name and lore (colours removed) hold the text. */
    private static void awaitLore(TestServer server, String text) throws InterruptedException {
        // The "at first" text is built once, before waiting, so a failure shows the lore as it was
        // when the wait began.
        server.await(() -> held(server).describe().contains(text), "held block with \"" + text + "\" (at first: " + held(server).describe() + ")");
    }
}
