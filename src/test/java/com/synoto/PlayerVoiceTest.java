/*
 * Checks proximity voice. Linked players standing close in one world share an unmuted Prox-
 * channel. Walking away, changing world or quitting sends them back to the muted lobby, and Prox-
 * channels left empty are removed.
 */
package com.synoto;

import static com.synoto.Harness.ALICE;
import static com.synoto.Harness.BOB;
import static com.synoto.Harness.CAROL;
import static com.synoto.Harness.DAVE;
import static com.synoto.Harness.await;
import static com.synoto.Harness.channelOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PlayerVoiceTest extends StartedTest {
    /** These members sit together in one Prox-XXXXXX channel, unmuted. */
    private static boolean togetherInProximity(String... members) {
        // Every member must sit in the same channel as the first member. That channel's name must
        // be Prox- plus six capitals or digits, and no member may be server-muted.
        return Stream.of(members).allMatch(member -> channelOf(member).equals(channelOf(members[0]))
                && channelOf(member).matches("Prox-[A-Z0-9]{6}") && !Harness.discord.isMuted(member));
    }

    /** These members sit in the lobby, server-muted, and no Prox-XXXXXX channel is left. */
    private static boolean backInMutedLobby(String... members) {
        return Stream.of(members).allMatch(member -> channelOf(member).equals("SynoTo-Lobby") && Harness.discord.isMuted(member))
                && Harness.discord.channel("Prox-") == null;
    }

    @Test
    void linkedPlayerJoiningWithMemberInLobbyIsMuted() throws Exception {
        synoto.console("join alice", "alice: /linkdiscord " + ALICE);
        await("link", () -> synoto.told("alice", "linked successfully"));
        synoto.console("voice " + ALICE + " SynoTo-Lobby", "quit alice", "join alice");
        await("alice muted", () -> Harness.discord.isMuted(ALICE));
        assertTrue(synoto.told("alice", "Your Discord account is already linked!"));
    }

    @Test
    void playersStandingTogetherShareAProximityChannelUntilTheyWalkApart() throws Exception {
        // bob moves from x 100 to x 2, two blocks from alice at the origin. carol at 200 and dave
        // at 300 stay far off.
        synoto.linkedInLobby("alice", "bob", "carol", "dave").console("move bob 2 64 0");
        await("alice and bob together", () -> togetherInProximity(ALICE, BOB));
        // carol, still 200 blocks away, must remain in the lobby.
        assertEquals("SynoTo-Lobby", channelOf(CAROL));

        synoto.console("move carol 1 64 1");
        await("all three together", () -> togetherInProximity(ALICE, BOB, CAROL));

        // a fourth player joins the group's channel, walks away from it alone, and comes back
        synoto.console("move dave 1 64 -1");
        await("dave joins the three", () -> togetherInProximity(ALICE, BOB, CAROL, DAVE));
        // dave at (40, 64, 40) is about 55 to 57 blocks from the other three, for example sqrt(40²
        // + 40²) ≈ 56.6 from alice. That distance takes him out of the group while the three stay
        // together.
        synoto.console("move dave 40 64 40");
        await("dave alone in the lobby", () -> channelOf(DAVE).equals("SynoTo-Lobby") && Harness.discord.isMuted(DAVE)
                && togetherInProximity(ALICE, BOB, CAROL));
        synoto.console("move dave 1 64 -1");
        await("dave back with the three", () -> togetherInProximity(ALICE, BOB, CAROL, DAVE));

        // The group breaks up three ways: bob walks 38 blocks off, carol keeps her coordinates but
        // changes to world_nether, and dave goes to x 80. alice is left alone, so all four must
        // end up in the lobby.
        synoto.console("move bob 40 64 0", "move carol 1 64 1 world_nether", "move dave 80 64 0");
        await("all back in the lobby", () -> backInMutedLobby(ALICE, BOB, CAROL, DAVE));
    }

    @Test
    void quittingEmptiesTheGroupIntoTheLobby() throws Exception {
        synoto.linkedInLobby("alice", "bob").console("move bob 2 64 0");
        await("alice and bob together", () -> togetherInProximity(ALICE, BOB));

        long quitting = System.nanoTime();
        synoto.console("quit bob");
        // The quit must return within 100 ms, so the console call cannot block on Discord. The
        // move back to the lobby is awaited afterwards.
        assertTrue(System.nanoTime() - quitting < 100_000_000L, "the quit waited for Discord on the server thread");
        await("both back in the lobby", () -> backInMutedLobby(ALICE, BOB));
    }
}
