/*
 * Checks /linkdiscord. A link to a guild member is saved under player_links.<uuid> in config.yml
 * and is read back after a restart. An unknown member id is refused without saving anything, and a
 * wrong argument count or use from the console is refused.
 */
package com.synoto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LinkDiscordTest extends StartedTest {
    @Test
    void linkIsSavedAndLoadedAgainAfterRestart() throws Exception {
        synoto.console("join alice", "alice: /linkdiscord " + Harness.ALICE);
        Harness.await("link", () -> synoto.told("alice", "Your Discord account has been linked successfully!"));
        // This Player is built only to compute alice's UUID. That UUID depends on the name alone,
        // so it matches the key the plug-in saved.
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

    @Test
    void wrongArgumentCountAndConsoleAreRefused() {
        synoto.console("join alice", "alice: /linkdiscord", "alice: /linkdiscord " + Harness.ALICE + " 2", "/linkdiscord " + Harness.ALICE);
        // Two of the three commands come from alice, with 0 and with 2 arguments. Each must
        // produce exactly one usage line, and the console command gets a different refusal.
        assertEquals(2, synoto.server.transcript().stream()
                .filter(line -> line.equals("[to alice] §c[SynoTo] §fUsage: /linkdiscord <your_discord_id>")).count());
        assertTrue(synoto.printed("This command can only be used by players!"));
        assertFalse(synoto.told("alice", "linked successfully"));
    }
}
