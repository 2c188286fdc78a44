/*
 * Checks /voicechattest. check reports the link, username, voice channel, category and lobby. fix
 * server-mutes the members in the lobby, and solo moves the member to an unmuted Test- channel in
 * the SynoTo category. A non-op player, the console, a missing subcommand and an unknown
 * subcommand are each refused.
 */
package com.synoto;

import static com.synoto.Harness.ALICE;
import static com.synoto.Harness.await;
import static com.synoto.Harness.channelOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoiceChatTestCommandTest extends StartedTest {
    @Test
    void checkReportsLinkNameVoiceChannelCategoryAndLobby() throws Exception {
        synoto.linkedInLobby("alice").console("alice: /voicechattest check");
        // The lobby line is awaited as the sign that the report has arrived. The other lines are
        // checked without waiting, so they must be sent no later than the lobby line.
        await("report", () -> synoto.told("alice", "Lobby channel exists: §aYES"));
        assertTrue(synoto.told("alice", "Discord account linked: §aYES"));
        assertTrue(synoto.told("alice", "Discord username: §aalice"));
        assertTrue(synoto.told("alice", "In voice channel: §aSynoTo-Lobby"));
        assertTrue(synoto.told("alice", "Category exists: §aYES"));
    }

    @Test
    void fixMutesEveryoneInTheLobby() throws Exception {
        // linkedInLobby already required both members to be muted. This test adds that the fix
        // reports success and leaves alice in the lobby.
        synoto.linkedInLobby("alice", "bob"); // ends with /voicechattest fix
        assertTrue(synoto.told("alice", "Lobby permissions fixed!"));
        assertTrue(Harness.discord.isMuted(ALICE) && Harness.discord.isMuted(Harness.BOB));
        assertEquals("SynoTo-Lobby", channelOf(ALICE));
    }

    @Test
    void soloMovesTheMemberIntoAnUnmutedTestChannel() throws Exception {
        synoto.linkedInLobby("alice").console("alice: /voicechattest solo");
        await("alice in the test channel, unmuted", () -> channelOf(ALICE).matches("Test-[A-Z0-9]{6}") && !Harness.discord.isMuted(ALICE));
        // The test channel's parent_id must be the SynoTo category's id.
        assertEquals(Harness.discord.channel("SynoTo").getString("id"), Harness.discord.channel(channelOf(ALICE)).getString("parent_id"));
        assertTrue(synoto.told("alice", "You have been moved to the test channel!"));
    }

    @Test
    void refusals() throws Exception {
        // bob never gets op, so his check is refused. alice is opped before she joins, then sends
        // the subcommand-less and unknown forms. The assertions follow without await, so these
        // replies must already be in the transcript when console() returns.
        synoto.console("join bob", "bob: /voicechattest check", "/voicechattest check", "op alice", "join alice",
                "alice: /voicechattest", "alice: /voicechattest shout");
        assertTrue(synoto.told("bob", "You don't have permission to use this command!"));
        assertTrue(synoto.printed("This command can only be used by players!"));
        assertTrue(synoto.told("alice", "Usage: /voicechattest <check|solo|fix>"));
        assertTrue(synoto.told("alice", "Unknown subcommand. Use: check, solo, or fix"));
    }
}
