/*
 * Drives one SynoTo plug-in in a MinecraftServer on a temporary folder, against a DiscordServer
 * shared by the JVM and created lazily by discord(). The constructor writes the config, start()
 * boots a server there and may be called again after stop() to restart on the saved files,
 * console() feeds scripted lines, and printed/told search the transcript. Discord effects can
 * arrive after console() returns, so tests poll for them with await.
 */
package com.synoto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.DiscordServer;
import standin.MinecraftServer;

/** SynoTo on the Minecraft server stand-in, against the Discord stand-in (one per JVM: it holds port 443). */
class Harness {
    static final String GUILD = "900000000000000001";
    static final String TOKEN = "stand-in-bot-token";
    static final String ALICE = "900000000000000201";
    static final String BOB = "900000000000000202";
    static final String CAROL = "900000000000000203";
    static final String DAVE = "900000000000000204";

    static DiscordServer discord;

    final File folder;
    MinecraftServer server;
    JavaPlugin plugin;

    /** A server folder whose config.yml holds this token and the stand-in's guild id; a fresh guild. */
    Harness(Path folder, String token) throws Exception {
        this.folder = folder.toFile();
        discord().load();
        // A null token writes no config.yml, which leaves the plug-in to create its own
        // placeholder file.
        if (token != null) {
            Path config = folder.resolve("plugins/SynoTo/config.yml");
            Files.createDirectories(config.getParent());
            // The guild id is quoted so YAML reads it as a string, not as the number
            // 900000000000000001.
            Files.writeString(config, "discord:\n  token: " + token + "\n  guild_id: '" + GUILD + "'\n");
        }
    }

    /**
     * synchronized so that concurrent callers still start only one DiscordServer.
     */
    static synchronized DiscordServer discord() throws Exception {
        if (discord == null) {
            discord = DiscordServer.start(Path.of("stubs/guild.json"));
        }
        return discord;
    }

    Harness start() throws Exception {
        server = new MinecraftServer(folder, discord);
        plugin = server.load();
        return this;
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    Harness console(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return this;
    }

    /** These players join (100 blocks apart) and are linked, their members sit in the lobby, alice is opped and fixes the lobby (all muted). */
    Harness linkedInLobby(String... names) {
        // Player i starts at x = 100*i, so four players sit at x 0, 100, 200 and 300.
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            console("join " + name, "move " + name + " " + 100 * i + " 64 0", name + ": /linkdiscord " + member(name));
            await(name + " linked", () -> told(name, "linked successfully"));
            console("voice " + member(name) + " SynoTo-Lobby");
        }
        // Runs after the loop so that the fix sees every member already in the lobby.
        console("op alice", "alice: /voicechattest fix");
        await("lobby muted", () -> Arrays.stream(names).allMatch(name -> discord.isMuted(member(name))));
        return this;
    }

    /** The name of the voice channel this member sits in, or "none". */
    static String channelOf(String member) {
        String channel = discord.voiceChannelOf(member);
        return channel == null ? "none" : discord.channel(channel).getString("name");
    }

    /**
     * Every name other than alice, bob or carol maps to DAVE, even an unknown one.
     */
    static String member(String name) {
        return switch (name) {
            case "alice" -> ALICE;
            case "bob" -> BOB;
            case "carol" -> CAROL;
            default -> DAVE;
        };
    }

    boolean printed(String text) {
        return server.transcript().stream().anyMatch(line -> line.contains(text));
    }

    boolean told(String player, String text) {
        // Player.sendMessage prefixes "[to name] ", so console output and messages to other
        // players don't match.
        return server.transcript().stream().anyMatch(line -> line.startsWith("[to " + player + "] ") && line.contains(text));
    }

    /** Waits, at most 20 seconds, for a condition to hold. */
    static void await(String what, BooleanSupplier condition) {
        // Polls every 100 ms and checks before the first sleep. When the deadline passes with the
        // condition still false, assertTrue fails with the description.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for: " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    FileConfiguration config() {
        // Reads the file afresh on each call, so tests see what the plug-in last saved.
        FileConfiguration config = new FileConfiguration();
        try {
            config.load(new File(folder, "plugins/SynoTo/config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }
}
