package com.brireria.agent;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import standin.ai.AiServices;
import standin.host.StandInServer;

/**
 * The plug-in enabled on the stand-in server in a folder of its own, driven by the console host's
 * lines, as a player at the README's start would.
 */
public final class TestServer implements AutoCloseable {
    private static final long TIMEOUT_MS = 20_000;
    private final Path folder;
    private final StandInServer host;
    private boolean stopped;

    private TestServer(Path folder) throws Exception {
        this.folder = folder;
        this.host = new StandInServer(folder.toFile(), new PrintStream(System.out, true, "UTF-8"));
        host.enablePlugin();
    }

    /** Starts the AI services' stand-in once, then the server; the config is as shipped unless edited. */
    public static TestServer start(Path folder) throws Exception {
        StandInServer.installLogFormat(System.out);
        AiServices.start();
        return new TestServer(folder);
    }

    public VoiceCommandAgent plugin() {
        return (VoiceCommandAgent) host.getPlugin();
    }

    public StandInServer host() {
        return host;
    }

    public Player player() {
        return host.getPlayer();
    }

    /** Runs console lines, in order. */
    public TestServer run(String... lines) throws Exception {
        for (String line : lines) {
            host.handle(line);
        }
        return this;
    }

    public List<String> messages() {
        return player().getMessages();
    }

    /** Waits for a message holding the text (colour codes kept) and returns it. */
    public String awaitMessage(String text) throws InterruptedException {
        await(() -> messages().stream().anyMatch(m -> m.contains(text)), "a message with \"" + text + "\"");
        return messages().stream().filter(m -> m.contains(text)).findFirst().orElseThrow();
    }

    /** Polls the condition until it holds, failing after the time-out. */
    public void await(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; messages: " + messages());
            }
            Thread.sleep(20);
        }
    }

    /** config.yml as it is on disk now. */
    public FileConfiguration configOnDisk() throws Exception {
        return FileConfiguration.load(folder.resolve("plugins/VoiceCommandAgent/config.yml").toFile());
    }

    /** Sets a key in the live config and saves it, as an admin editing config.yml then reloading. */
    public TestServer setConfig(String path, Object value) {
        plugin().getConfig().set(path, value);
        plugin().saveConfig();
        plugin().getConfigManager().reload();
        plugin().getAiManager().reloadProvider();
        return this;
    }

    public boolean anyMessage(Predicate<String> test) {
        return messages().stream().anyMatch(test);
    }

    @Override
    public void close() throws Exception {
        if (!stopped) {
            stopped = true;
            host.stop();
        }
    }

    public File folder() {
        return folder.toFile();
    }
}
