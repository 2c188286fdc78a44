package com.synoto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkDiscordTest {
    @TempDir
    Path folder;
    Harness synoto;

    @BeforeEach
    void start() throws Exception {
        synoto = new Harness(folder, Harness.TOKEN).start();
    }

    @AfterEach
    void stop() {
        synoto.stop();
    }

    @Test
    void linkIsSavedAndLoadedAgainAfterRestart() throws Exception {
        synoto.console("join alice", "alice: /linkdiscord " + Harness.ALICE);
        Harness.await("link", () -> synoto.told("alice", "Your Discord account has been linked successfully!"));
        UUID alice = new Player("alice", null, line -> { }).getUniqueId();
        Harness.await("saved link", () -> Harness.ALICE.equals(synoto.config().getString("player_links." + alice)));

        synoto.stop();
        synoto.start().console("join alice");
        assertTrue(synoto.printed("Loaded 1 player-Discord links"));
        assertTrue(synoto.told("alice", "Your Discord account is already linked!"));
    }

    @Test
    void unknownMemberIsRefused() throws Exception {
        synoto.console("join alice", "alice: /linkdiscord 123456789");
        Harness.await("refusal", () -> synoto.told("alice", "Invalid Discord ID"));
        assertFalse(synoto.config().contains("player_links"));
    }
}
