package com.brireria.agent.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brireria.agent.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import com.google.gson.JsonObject;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiWishTest {
    @TempDir
    Path folder;

    static int count(TestServer server, Material type) {
        return Arrays.stream(server.player().getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    static void awaitCount(TestServer server, Material type, int amount) throws InterruptedException {
        server.await(() -> count(server, type) == amount, amount + " " + type);
    }

    @Test
    void eachProviderChosenInTheMenuAnswersVcdebugAndChatAndShowsItsErrorWithoutAKey() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            World world = server.host().getWorld();
            server.run("op", "/vcdebug", "commandblock");
            server.awaitMessage("Usage: /vcdebug <instruction>");
            server.awaitMessage("Bitte gib einen Befehl ein");
            Object[][] providers = {{15, "openrouter", "openrouter.ai"}, {11, "openai", "api.openai.com"},
                    {13, "gemini", "generativelanguage.googleapis.com"}, {17, "huggingface", "router.huggingface.co"}};
            long time = 100;
            for (Object[] p : providers) {
                String provider = (String) p[1];
                server.run("/vcmd", "click 13", "click 10", "click " + p[0]);
                assertEquals(provider, server.configOnDisk().getString("ai.provider"));
                server.run("/vcdebug set_time time=1", "commandblock set_time time=1");
                server.awaitMessage("AI error: " + p[2] + " answered HTTP 401");
                server.awaitMessage("Fehler: " + p[2] + " answered HTTP 401");

                String key = "key-" + provider + "-0123456789";
                server.run("/vcmd", "click 13", "click 12", key);
                server.await(() -> key.equals(server.plugin().getConfig().getString("ai." + provider + ".api_key")), "the key saved");
                long vcdebug = ++time, chat = ++time;
                server.run("/vcdebug set_time time=" + vcdebug);
                server.await(() -> world.getTime() == vcdebug, provider + " answering /vcdebug");
                server.run("commandblock set_time time=" + chat);
                server.await(() -> world.getTime() == chat, provider + " answering chat");
            }
        }
    }

    @Test
    void giveWishesAreHandledWithoutAProvider() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("op", "commandblock gib mir 32 holz");
            awaitCount(server, Material.OAK_LOG, 32);
            server.run("/vcdebug give me obsidian");
            awaitCount(server, Material.OBSIDIAN, 1);
            assertFalse(server.anyMessage(m -> m.contains("error") || m.contains("Fehler")), server.messages().toString());
        }
    }

    @Test
    void giveParsingMatchesNameEndingsStacksAndArticlesAndLeavesUnknownItemsToTheProvider() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("op", "/vcdebug Give me 3 Planks");
            awaitCount(server, Material.OAK_PLANKS, 3);
            server.run("commandblock gib mir einen stack stein");
            awaitCount(server, Material.STONE, 64);
            server.run("/vcdebug give me a diamond sword");
            awaitCount(server, Material.DIAMOND_SWORD, 1);
            server.run("/vcdebug give me unobtainium");
            server.awaitMessage("AI error: openrouter.ai answered HTTP 401");
        }
    }

    /** Replies as a model may give them, from a chat-completions endpoint on 127.0.0.1 set as Hugging Face's. */
    @Test
    void repliesAreFoundInProseRefusedWithoutJsonAndTakeTextOrNumberParameters() throws Exception {
        Map<String, String> replies = Map.of(
                "wrapped", "Klar! Hier:\n```json\n{\"actions\":[{\"type\":\"GIVE_ITEM\",\"parameters\":{\"item\":\"Diamond\","
                        + "\"amount\":\"5\"}}],\"message\":\"Viel Spass\",\"success\":true}\n```\nSonst noch etwas?",
                "numbers", "{\"actions\":[{\"type\":\"teleport\",\"parameters\":{\"x\":10.5,\"y\":\"70\",\"z\":-3}},"
                        + "{\"type\":\"spawn_entity\",\"parameters\":{\"entity\":\"cow\",\"amount\":2.0}},"
                        + "{\"type\":\"set_block\",\"parameters\":{\"x\":\"3\",\"y\":60.0,\"z\":3,\"material\":\"glass\"}},"
                        + "{\"type\":\"set_time\",\"parameters\":{\"time\":\"6000\"}}]}",
                "prose", "Das kann ich leider nicht.",
                "refused", "{\"actions\":[],\"success\":false,\"error\":\"Nicht erlaubt\"}");
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/v1/chat/completions", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String command = body.substring(body.lastIndexOf("Spieler-Befehl: ") + 16).split("\"")[0];
            JsonObject message = new JsonObject();
            message.addProperty("content", replies.get(command));
            byte[] reply = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        endpoint.start();
        try (TestServer server = TestServer.start(folder)) {
            server.setConfig("ai.provider", "huggingface").setConfig("ai.huggingface.api_key", "hf_local")
                    .setConfig("ai.huggingface.endpoint", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/v1/chat/completions");
            World world = server.host().getWorld();
            server.run("op", "commandblock wrapped");
            awaitCount(server, Material.DIAMOND, 5);
            server.awaitMessage("Viel Spass");

            server.run("/vcdebug numbers");
            server.await(() -> world.getTime() == 6000, "the time set from text");
            Location at = server.player().getLocation();
            assertEquals("10.5 70.0 -3.0", at.getX() + " " + at.getY() + " " + at.getZ());
            assertEquals(2, world.getEntities().size());
            assertEquals(Material.GLASS, world.getBlockAt(3, 60, 3).getType());

            server.run("/vcdebug prose");
            server.awaitMessage("AI error: Failed to parse AI response");
            server.run("/vcdebug refused");
            server.awaitMessage("AI error: Nicht erlaubt");
        } finally {
            endpoint.stop(0);
        }
    }
}
