package com.brireria.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void enablesAndAnswersVcmdForOpsOnly() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.plugin().isEnabled());
            server.run("/vcmd");
            server.awaitMessage("You do not have permission");
            server.run("op", "/vcmd");
            assertEquals("§6§lVoice Command Agent", server.player().getOpenInventory().getTitle());
        }
    }
}
