/*
 * Tests start-up and shutdown, each test with its own Harness. Without a config.yml the plug-in
 * writes placeholders and ends disabled, and a wrong token also disables it. A good token creates
 * a SynoTo category holding a muted SynoTo-Lobby whose ids are saved and reused. Stopping empties
 * the category's other channels into the lobby.
 */
package com.synoto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.utils.data.DataObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path folder;
    Harness synoto;

    @AfterEach
    void stop() {
        synoto.stop();
    }

    @Test
    void placeholderConfigIsWrittenAndDiscordRefusesIt() throws Exception {
        synoto = new Harness(folder, null).start();

        FileConfiguration config = synoto.config();
        assertEquals("YOUR_TOKEN_HERE", config.getString("discord.token"));
        assertEquals("YOUR_GUILD_ID_HERE", config.getString("discord.guild_id"));
        assertTrue(synoto.printed("Please set your Discord bot token"));
        assertTrue(synoto.printed("Please set your Discord guild ID"));
        assertTrue(synoto.printed("Failed to connect to Discord"));
        assertFalse(synoto.plugin.isEnabled());
    }

    @Test
    void unknownTokenDisablesThePlugin() throws Exception {
        synoto = new Harness(folder, "not-the-bot-token").start();

        assertTrue(synoto.printed("Failed to connect to Discord"));
        assertFalse(synoto.plugin.isEnabled());
        // When login fails, no category is created.
        assertNull(Harness.discord.channel("SynoTo"));
    }

    @Test
    void startMakesCategoryAndMutedLobbyAndKeepsThemAcrossRestarts() throws Exception {
        synoto = new Harness(folder, Harness.TOKEN).start();
        assertTrue(synoto.printed("SynoTo has been enabled!"));

        DataObject category = Harness.discord.channel("SynoTo");
        DataObject lobby = Harness.discord.channel("SynoTo-Lobby");
        assertEquals(category.getString("id"), lobby.getString("parent_id"));
        FileConfiguration config = synoto.config();
        assertEquals(category.getString("id"), config.getString("discord.category_id"));
        assertEquals(lobby.getString("id"), config.getString("discord.lobby_channel_id"));
        // The overwrites may appear after the channel itself, so they are polled.
        Harness.await("lobby overwrites", () -> !lobby.getArray("permission_overwrites").isEmpty());
        // The first overwrite is taken as the @everyone one. Its id must equal the guild id, and
        // its deny bits must include speaking and voice activity.
        DataObject everyone = lobby.getArray("permission_overwrites").getObject(0);
        assertEquals(Harness.GUILD, everyone.getString("id"));
        // getPermissions turns the deny bit field into a set of Permission values, so other denied
        // bits don't fail the check.
        assertTrue(Permission.getPermissions(everyone.getLong("deny")).containsAll(
                List.of(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD)));

        synoto.stop();
        synoto.start();
        // The same lobby id must come back after the restart, which shows the plug-in reused the
        // saved channel instead of making a second one.
        assertEquals(lobby.getString("id"), Harness.discord.channel("SynoTo-Lobby").getString("id"));
        assertEquals(lobby.getString("id"), synoto.config().getString("discord.lobby_channel_id"));

        synoto.stop();
        // A Discord admin deletes the lobby
        new OkHttpClient().newCall(new Request.Builder().url("https://discord.com/api/v10/channels/" + lobby.getString("id"))
                .header("Authorization", "Bot " + Harness.TOKEN).delete().build()).execute().close();
        synoto.start();
        DataObject newLobby = Harness.discord.channel("SynoTo-Lobby");
        assertNotEquals(lobby.getString("id"), newLobby.getString("id"));
        assertEquals(newLobby.getString("id"), synoto.config().getString("discord.lobby_channel_id"));
    }

    @Test
    void stopEmptiesTheCategorysOtherChannelsIntoTheLobby() throws Exception {
        synoto = new Harness(folder, Harness.TOKEN).start();
        // solo puts alice in a Test- channel of the category, which is the kind of channel that
        // stop() must empty.
        synoto.linkedInLobby("alice").console("alice: /voicechattest solo");
        Harness.await("alice in the test channel", () -> synoto.told("alice", "You have been moved to the test channel!"));

        synoto.stop();
        // Awaited because the moves and the deletion may complete after stop() returns.
        Harness.await("alice back in the lobby, the test channel deleted",
                () -> Harness.channelOf(Harness.ALICE).equals("SynoTo-Lobby") && Harness.discord.channel("Test-") == null);
        assertTrue(synoto.printed("SynoTo has been disabled!"));
    }
}
