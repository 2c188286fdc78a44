// Discord stand-in: not Discord. A small working Discord server for one guild, read from stubs/guild.json: it keeps
// the guild's channels (with their permission overwrites), its members and their voice states (channel, server
// mute), changes them on each REST request that JDA sends, and tells JDA of every change on the gateway, as Discord
// does. REST (discord.com) and the gateway (gateway.discord.gg) are served over TLS on port 443 of the addresses
// that the JVM's hosts file (stubs/hosts) gives those names; the JVM trusts the keystore made here with keytool.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class DiscordServer {
    private static final long GAP_MILLIS = 50; // between a gateway event and the REST answer that caused it
    /**
     * Every member gets this same fixed joined_at, unlike Discord, which reports when each member
     * actually joined.
     */
    private static final String JOINED_AT = "2026-01-01T00:00:00.000000+00:00";

    private final Path guildFile;
    private final MockWebServer rest = new MockWebServer();
    private final MockWebServer gateway = new MockWebServer();
    private final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sequence = new AtomicInteger();
    private final AtomicLong nextId = new AtomicLong((System.currentTimeMillis() - 1420070400000L) << 22);

    private String guildId;
    private String token;
    private DataObject guild;
    private DataObject bot;
    private final Map<String, DataObject> users = new LinkedHashMap<>();
    private final Map<String, DataObject> channels = new LinkedHashMap<>();
    private final Map<String, String> voiceChannels = new HashMap<>();
    private final Set<String> muted = new HashSet<>();

    private DiscordServer(Path guildFile) throws IOException {
        this.guildFile = guildFile;
        load();
    }

    /** Makes the keystore if it is missing, loads the guild and starts REST and gateway. */
    public static DiscordServer start(Path guildFile) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore"));
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        DiscordServer discord = new DiscordServer(guildFile);
        for (MockWebServer server : List.of(discord.rest, discord.gateway)) {
            server.useHttps(tls.getSocketFactory(), false);
            server.setProtocols(List.of(Protocol.HTTP_1_1));
        }
        discord.rest.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return discord.rest(request);
            }
        });
        discord.gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(discord.new Session());
            }
        });
        discord.rest.start(InetAddress.getByName("discord.com"), 443);
        discord.gateway.start(InetAddress.getByName("gateway.discord.gg"), 443);
        return discord;
    }

    /** (Re)loads the guild from its file: no channels, no one in voice, no one muted. */
    public synchronized void load() throws IOException {
        DataObject data = DataObject.fromJson(Files.readString(guildFile));
        guild = data.getObject("guild");
        guildId = guild.getString("id");
        token = data.getString("token");
        bot = data.getObject("bot");
        users.clear();
        users.put(bot.getString("id"), user(bot).put("bot", true));
        DataArray members = data.getArray("members");
        for (int i = 0; i < members.length(); i++) {
            users.put(members.getObject(i).getString("id"), user(members.getObject(i)));
        }
        channels.clear();
        voiceChannels.clear();
        muted.clear();
    }

    private static DataObject user(DataObject entry) {
        return DataObject.empty().put("id", entry.getString("id")).put("username", entry.getString("username"))
                .put("discriminator", entry.getString("discriminator")).putNull("avatar");
    }

    // ---- REST ----

    private synchronized MockResponse rest(RecordedRequest request) throws InterruptedException {
        if (!("Bot " + token).equals(request.getHeader("Authorization"))) {
            return answer(401, error(0, "401: Unauthorized"));
        }
        String path = request.getRequestUrl().encodedPath().replaceFirst("^/api/v\\d+", "");
        String route = request.getMethod() + " " + path.replaceAll("/\\d+", "/{id}");
        String[] parts = path.split("/");
        DataObject body = request.getBodySize() > 0 ? DataObject.fromJson(request.getBody().readUtf8()) : DataObject.empty();
        if (route.startsWith("GET /users/@me")) {
            return answer(200, DataObject.fromJson(users.get(bot.getString("id")).toString()).put("verified", true).put("mfa_enabled", false));
        }
        if (route.contains("/guilds/") && !parts[2].equals(guildId)) {
            return answer(404, error(10004, "Unknown Guild"));
        }
        switch (route) {
            case "POST /guilds/{id}/channels":
                return createChannel(body);
            case "PATCH /channels/{id}":
            case "DELETE /channels/{id}":
                DataObject channel = channels.get(parts[2]);
                if (channel == null) {
                    return answer(404, error(10003, "Unknown Channel"));
                }
                return request.getMethod().equals("PATCH") ? updateChannel(channel, body) : deleteChannel(channel);
            case "GET /guilds/{id}/members/{id}":
            case "PATCH /guilds/{id}/members/{id}":
                String userId = parts[4];
                if (!users.containsKey(userId)) {
                    return answer(404, error(10007, "Unknown Member"));
                }
                return request.getMethod().equals("GET") ? answer(200, member(userId)) : modifyMember(userId, body);
            default:
                return answer(404, error(0, "404: Not Found"));
        }
    }

    private MockResponse createChannel(DataObject body) throws InterruptedException {
        String id = String.valueOf(nextId.incrementAndGet());
        // Only type, name, parent_id and permission_overwrites are taken from the request, and
        // position is simply the number of channels so far; Discord also honours a requested
        // position, topic, bitrate and user_limit, and a voice channel here always gets bitrate
        // 64000 and no user limit whatever the body asks.
        DataObject channel = DataObject.empty().put("id", id).put("type", body.getInt("type")).put("name", body.getString("name"))
                .put("position", channels.size()).put("parent_id", body.getString("parent_id", null))
                .put("permission_overwrites", body.optArray("permission_overwrites").orElseGet(DataArray::empty));
        if (body.getInt("type") == 2) {
            channel.put("bitrate", 64000).put("user_limit", 0);
        }
        channels.put(id, channel);
        dispatch("CHANNEL_CREATE", inGuild(channel));
        return answer(201, inGuild(channel));
    }

    private MockResponse updateChannel(DataObject channel, DataObject body) throws InterruptedException {
        // Only name and permission_overwrites change here; other fields of the PATCH body, such as
        // parent_id, position, bitrate or user_limit, are ignored, whereas Discord applies them.
        for (String key : List.of("name", "permission_overwrites")) {
            if (body.hasKey(key)) {
                channel.put(key, body.get(key));
            }
        }
        dispatch("CHANNEL_UPDATE", inGuild(channel));
        return answer(200, inGuild(channel));
    }

    // Discord disconnects the members of a voice channel that is deleted.
    private MockResponse deleteChannel(DataObject channel) throws InterruptedException {
        String id = channel.getString("id");
        channels.remove(id);
        for (String userId : new ArrayList<>(voiceChannels.keySet())) {
            if (id.equals(voiceChannels.get(userId))) {
                voiceChannels.remove(userId);
                dispatch("VOICE_STATE_UPDATE", voiceState(userId));
            }
        }
        dispatch("CHANNEL_DELETE", inGuild(channel));
        return answer(200, inGuild(channel));
    }

    // A move (channel_id) needs the member in voice and a voice channel to go to; a server mute (mute) stays across moves.
    private MockResponse modifyMember(String userId, DataObject body) throws InterruptedException {
        if (body.hasKey("channel_id")) {
            String target = body.getString("channel_id", null);
            if (!voiceChannels.containsKey(userId)) {
                return answer(400, error(40032, "Target user is not connected to voice."));
            }
            if (target != null && (!channels.containsKey(target) || channels.get(target).getInt("type") != 2)) {
                return answer(404, error(10003, "Unknown Channel"));
            }
            setVoiceChannel(userId, target);
        }
        // Server mute is set here whether or not the member is in voice, unlike Discord, which
        // answers 400 when mute is set for a member outside a voice channel; other fields of the
        // body, such as nick or roles, are ignored.
        if (body.hasKey("mute")) {
            if (body.getBoolean("mute")) {
                muted.add(userId);
            } else {
                muted.remove(userId);
            }
        }
        dispatch("VOICE_STATE_UPDATE", voiceState(userId));
        // Answers 204 with no body, while Discord answers a member PATCH with 200 and the updated
        // member object.
        return new MockResponse().setResponseCode(204);
    }

    private void setVoiceChannel(String userId, String channelId) {
        if (channelId == null) {
            voiceChannels.remove(userId);
        } else {
            voiceChannels.put(userId, channelId);
        }
    }

    private DataObject inGuild(DataObject channel) {
        return DataObject.fromJson(channel.toString()).put("guild_id", guildId);
    }

    private DataObject member(String userId) {
        boolean isBot = userId.equals(bot.getString("id"));
        return DataObject.empty().put("user", users.get(userId))
                .put("roles", isBot ? DataArray.empty().add(bot.getString("role_id")) : DataArray.empty())
                .put("joined_at", JOINED_AT).putNull("nick").put("mute", muted.contains(userId)).put("deaf", false)
                .put("pending", false);
    }

    private DataObject voiceState(String userId) {
        return DataObject.empty().put("guild_id", guildId).put("channel_id", voiceChannels.get(userId)).put("user_id", userId)
                .put("session_id", "voice-" + userId).put("mute", muted.contains(userId)).put("deaf", false)
                .put("self_mute", false).put("self_deaf", false).put("self_video", false).put("suppress", false)
                .put("member", member(userId));
    }

    private static DataObject error(int code, String message) {
        return DataObject.empty().put("code", code).put("message", message);
    }

    private static MockResponse answer(int status, DataObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    // ---- Gateway ----

    // Sends an event to every session, then waits a little, so that JDA's cache has it before the REST answer.
    private void dispatch(String type, DataObject data) throws InterruptedException {
        for (WebSocket session : sessions) {
            session.send(event(type, data));
        }
        Thread.sleep(GAP_MILLIS);
    }

    // A gateway event frame (op 0) with the next sequence number.
    private String event(String type, DataObject data) {
        return DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString();
    }

    private synchronized DataObject guildCreate() {
        DataArray members = DataArray.empty();
        users.keySet().forEach(userId -> members.add(member(userId)));
        DataArray voiceStates = DataArray.empty();
        voiceChannels.keySet().forEach(userId -> voiceStates.add(voiceState(userId)));
        long everyone = Permission.getRaw(Permission.VIEW_CHANNEL, Permission.VOICE_CONNECT, Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD);
        DataArray roles = DataArray.empty()
                .add(role(guildId, "@everyone", 0, everyone))
                .add(role(bot.getString("role_id"), bot.getString("username"), 1, Permission.ADMINISTRATOR.getRawValue()));
        DataArray guildChannels = DataArray.empty();
        channels.values().forEach(channel -> guildChannels.add(channel));
        return DataObject.fromJson(guild.toString()).put("afk_timeout", 300).put("member_count", users.size())
                .put("roles", roles).put("channels", guildChannels).put("members", members).put("voice_states", voiceStates)
                .put("threads", DataArray.empty()).put("emojis", DataArray.empty()).put("stickers", DataArray.empty())
                .put("features", DataArray.empty()).put("unavailable", false);
    }

    private static DataObject role(String id, String name, int position, long permissions) {
        return DataObject.empty().put("id", id).put("name", name).put("position", position)
                .put("permissions", String.valueOf(permissions)).put("color", 0);
    }

    private class Session extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            DataObject payload = DataObject.fromJson(text);
            // Only heartbeat (op 1) and identify (op 2) get a reply; any other opcode, resume (op
            // 6) included, is ignored, whereas Discord answers a resume with the missed events and
            // RESUMED, or with an invalid session (op 9).
            switch (payload.getInt("op")) {
                case 1 -> webSocket.send("{\"op\":11}");
                case 2 -> identify(webSocket, payload.getObject("d"));
                default -> { }
            }
        }

        private void identify(WebSocket webSocket, DataObject identify) {
            if (!token.equals(identify.getString("token"))) {
                webSocket.close(4004, "Authentication failed.");
                return;
            }
            DataObject ready = DataObject.empty().put("v", 10).put("user", users.get(bot.getString("id")))
                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guildId).put("unavailable", true)))
                    .put("session_id", "session-" + sequence.incrementAndGet()).put("private_channels", DataArray.empty())
                    .put("application", DataObject.empty().put("id", bot.getString("id")).put("flags", 0));
            webSocket.send(event("READY", ready));
            webSocket.send(event("GUILD_CREATE", guildCreate()));
            sessions.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sessions.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(webSocket);
        }
    }

    // ---- Console ----

    /** The channel with this id, or else this name, or else one whose name holds it (case ignored); null if none. */
    public synchronized DataObject channel(String idOrName) {
        if (channels.containsKey(idOrName)) {
            return channels.get(idOrName);
        }
        return channels.values().stream().filter(c -> c.getString("name").equalsIgnoreCase(idOrName)).findFirst()
                .or(() -> channels.values().stream().filter(c -> c.getString("name").toLowerCase().contains(idOrName.toLowerCase())).findFirst())
                .orElse(null);
    }

    /** The console line "voice <member id> <channel|none>": that user joins, moves to or leaves a voice channel. */
    public synchronized String voice(String userId, String target) {
        DataObject channel = target.equals("none") ? null : channel(target);
        if (!users.containsKey(userId)) {
            return "No member " + userId;
        }
        if (!target.equals("none") && (channel == null || channel.getInt("type") != 2)) {
            return "No voice channel " + target;
        }
        setVoiceChannel(userId, channel == null ? null : channel.getString("id"));
        try {
            dispatch("VOICE_STATE_UPDATE", voiceState(userId));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return users.get(userId).getString("username") + (channel == null ? " left voice" : " is in " + channel.getString("name"));
    }

    /** The id of the voice channel this member sits in, or null. */
    public synchronized String voiceChannelOf(String userId) {
        return voiceChannels.get(userId);
    }

    public synchronized boolean isMuted(String userId) {
        return muted.contains(userId);
    }

    /** The console line "discord": each channel with its parent and overwrites, and who sits in it, muted or not. */
    public synchronized String describe() {
        StringBuilder out = new StringBuilder("Guild " + guild.getString("name") + " (" + guildId + ")");
        for (DataObject channel : channels.values()) {
            DataObject parent = channels.get(channel.getString("parent_id", ""));
            out.append("\n  ").append(channel.getInt("type") == 4 ? "category " : "voice ").append(channel.getString("name"))
                    .append(" (").append(channel.getString("id")).append(")").append(parent == null ? "" : " in " + parent.getString("name"));
            DataArray overwrites = channel.getArray("permission_overwrites");
            for (int i = 0; i < overwrites.length(); i++) {
                DataObject overwrite = overwrites.getObject(i);
                String holder = overwrite.getString("id");
                out.append("\n      overwrite ").append(holder.equals(guildId) ? "@everyone" : users.containsKey(holder) ? users.get(holder).getString("username") : holder)
                        .append(": allow ").append(Permission.getPermissions(overwrite.getLong("allow")))
                        .append(" deny ").append(Permission.getPermissions(overwrite.getLong("deny")));
            }
            voiceChannels.forEach((userId, channelId) -> {
                if (channelId.equals(channel.getString("id"))) {
                    out.append("\n      member ").append(users.get(userId).getString("username")).append(" (").append(userId).append(")")
                            .append(muted.contains(userId) ? " server-muted" : "");
                }
            });
        }
        return out.toString();
    }
}
