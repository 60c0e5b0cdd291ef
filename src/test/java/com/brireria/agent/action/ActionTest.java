package com.brireria.agent.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brireria.agent.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionTest {
    @TempDir
    Path folder;

    @Test
    void everyActionTheProviderAnswersRunsAndUnknownNamesAreAnswered() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.setConfig("ai.openrouter.api_key", "sk-or-0123456789");
            new File(server.folder(), "plugins/VoiceCommandAgent/schematic/tower.schem").createNewFile();
            World world = server.host().getWorld();
            server.run("op", "/vcdebug give_item item=diamond amount=3");
            server.await(() -> Arrays.stream(server.player().getInventory().getContents())
                    .anyMatch(i -> i != null && i.getType() == Material.DIAMOND && i.getAmount() == 3), "3 diamonds");
            server.run("/vcdebug run_command command=vcmd");
            server.await(() -> server.player().getOpenInventory() != null
                    && server.player().getOpenInventory().getTitle().contains("Voice Command Agent"), "the menu run");
            server.run("close", "/vcdebug teleport x=10 y=70 z=-5");
            server.await(() -> server.player().getLocation().getBlockX() == 10, "the teleport");
            assertEquals(70, server.player().getLocation().getBlockY());
            assertEquals(-5, server.player().getLocation().getBlockZ());

            // The house stands 4 blocks ahead (yaw 0: +z): a 5x5 plank box from y 70 to 74 with a door.
            server.run("/vcdebug build_structure structure=house");
            server.await(() -> world.getBlockAt(14, 74, 3).getType() == Material.OAK_PLANKS, "the house");
            assertEquals(Material.OAK_PLANKS, world.getBlockAt(10, 70, -1).getType());
            assertEquals(Material.OAK_PLANKS, world.getBlockAt(11, 71, -1).getType());
            assertEquals(Material.AIR, world.getBlockAt(12, 71, -1).getType());
            assertEquals(Material.AIR, world.getBlockAt(12, 71, 1).getType());
            server.run("/vcdebug build_structure structure=tower");
            server.awaitMessage("Zum Einfuegen von Schematics wird WorldEdit benoetigt.");
            server.run("/vcdebug build_structure structure=castle");
            server.awaitMessage("Schematic nicht gefunden: castle");

            server.run("/vcdebug spawn_entity entity=zombie amount=2");
            server.await(() -> world.getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count() == 2, "2 zombies");
            server.run("/vcdebug set_block x=1 y=60 z=1 material=diamond_block");
            server.await(() -> world.getBlockAt(1, 60, 1).getType() == Material.DIAMOND_BLOCK, "the block");
            server.run("/vcdebug send_message message=Hallo Welt");
            server.awaitMessage("hallo welt");
            server.run("/vcdebug apply_effect effect=speed duration=100 amplifier=2");
            server.await(() -> !server.player().getActivePotionEffects().isEmpty(), "the effect");
            PotionEffect effect = server.player().getActivePotionEffects().iterator().next();
            assertEquals("SPEED 100 2", effect.getType().getName() + " " + effect.getDuration() + " " + effect.getAmplifier());
            server.run("/vcdebug set_time time=night");
            server.await(() -> world.getTime() == 13000, "night");
            server.run("/vcdebug set_weather weather=thunder");
            server.await(() -> world.hasStorm() && world.isThundering(), "thunder");

            server.run("commandblock give_item item=unobtainium", "commandblock spawn_entity entity=dragonx");
            server.awaitMessage("Unbekanntes Item: unobtainium");
            server.awaitMessage("Unbekannte Entity: dragonx");
            assertEquals(1, Arrays.stream(server.player().getInventory().getContents()).filter(i -> i != null).count());

            // A time word the action doesn't know leaves the time, and the wish still ends: its use counts.
            server.player().getInventory().setItem(0, null);
            server.run("/vcmd", "click 12", "commandblock set_time time=noon");
            server.await(() -> server.player().getInventory().getItemInMainHand().describe().contains("Session: 1/10"), "the use");
            assertEquals(13000, world.getTime());
        }
    }
}
