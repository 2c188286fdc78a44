/*
 * Links a Minecraft server to one Discord guild so that linked players who stand near each other
 * share a Discord voice channel, while others are moved back to a lobby channel where speaking is
 * denied and they are server-muted. Players tie their UUID to a Discord member ID with a command,
 * and those links live in playerDiscordIds and in the plugin config. A repeating async task and
 * block-level movement both call checkAllPlayersProximity, which computes fresh groups and passes
 * them to processGroupChanges. That method applies at most one group-level step per round (one
 * deletion, one member added or removed, or one channel created) and spaces rounds at least 3
 * seconds apart. proximityGroups and proximityChannels share group IDs and are filled and emptied
 * together by the create, delete and remove helpers, and onEnable must load config and links and
 * reach Discord before the timer starts.
 */
package com.synoto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.JDAInfo;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Category;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.VoiceChannel;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin main class and its own Bukkit event listener, since onEnable registers
 * it with registerEvents(this, this); the two command executors and the JDA listener are inner
 * classes that read the outer instance's maps and IDs.
 */
public class SynoTo extends JavaPlugin implements Listener {
    /**
     * Stays null if building the client throws in onEnable; cleanupVoiceChannels checks for that
     * before touching Discord, because onDisable still runs after the plugin disables itself.
     */
    private JDA jda;
    private String discordToken;
    private String guildId;
    /**
     * Both this ID and lobbyChannelId may be replaced at runtime by setupDiscordEnvironment when
     * it has to create the channel, and the new value is then saved to the config.
     */
    private String categoryId;
    private String lobbyChannelId;
    /**
     * Radius in blocks, compared with Location.distance; the test is <=, so a player exactly this
     * far away still counts as near. Defaults to 5.0 when the config has no value.
     */
    private double proximityDistance;
    /**
     * Filled from the config at enable and by /linkdiscord; only online players with an entry here
     * take part in grouping or get moved on Discord.
     */
    private Map<UUID, String> playerDiscordIds; // Minecraft UUID -> Discord ID
    /**
     * Keys are random UUID strings minted in checkAllPlayersProximity. Every stored set comes from
     * ConcurrentHashMap.newKeySet, and processGroupChanges and removePlayerFromGroup change these
     * sets in place rather than replacing them.
     */
    private Map<String, Set<UUID>> proximityGroups; // Group ID -> Set of player UUIDs
    /**
     * Entries are put together with the matching proximityGroups entry in createNewProximityGroup,
     * and each removal path clears both maps for the same group ID.
     */
    private Map<String, String> proximityChannels; // Group ID -> Channel ID
    /**
     * Set at the start of processGroupChanges and cleared either on its early returns or by a task
     * scheduled 5 ticks later; while it is set, checkAllPlayersProximity still computes groups but
     * discards them.
     */
    private boolean proximityChannelLock = false;  // Lock for channel operations
    /**
     * Wall-clock millis of the last proximity computation that got past the two-player check; it
     * enforces the 2000 ms throttle in checkAllPlayersProximity.
     */
    private long lastProximityCheck = 0;
    /**
     * Millis of the last round that passed the cooldown in processGroupChanges. It is written
     * before the guild, category and lobby lookups, so a round that fails those lookups still
     * starts a new cooldown.
     */
    private long lastChannelOperation = 0;
    /**
     * Example: a round accepted at t=10000 ms makes every round before t=13000 return early.
     */
    private static final long CHANNEL_OP_COOLDOWN = 3000; // 3 second cooldown between channel operations

    /**
     * The order of steps matters: the config must be read before the token is used, the maps must
     * exist before loadPlayerLinks fills them, and Discord must be ready before
     * setupDiscordEnvironment runs. The proximity timer is scheduled only after all of this
     * succeeds, starting after 20 ticks and repeating every 20 ticks (one second at 20 ticks per
     * second). The 2000 ms throttle in checkAllPlayersProximity then limits real work to about one
     * run every two seconds.
     */
    @Override
    public void onEnable() {
        getLogger().info("JDA Version: " + JDAInfo.VERSION);
        // Save default config if it doesn't exist
        saveDefaultConfig();

        // Load configuration
        loadConfig();

        // Initialize data structures
        playerDiscordIds = new ConcurrentHashMap<>();
        proximityGroups = new ConcurrentHashMap<>();
        proximityChannels = new ConcurrentHashMap<>();
        // loadPlayerLinks writes into playerDiscordIds, so the ConcurrentHashMap above has to
        // exist before this call.
        loadPlayerLinks();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        getCommand("voicechattest").setExecutor(new VoiceChatTestCommand());
        getCommand("linkdiscord").setExecutor(new LinkDiscordCommand());

        try {
            // Connect to Discord
            jda = JDABuilder.createDefault(discordToken)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_VOICE_STATES)
                    .addEventListeners(new DiscordEventListener())
                    .build();
            // Blocks the enabling thread until JDA is ready, so the guild and its channels are in
            // the cache when setupDiscordEnvironment looks them up by ID.
            jda.awaitReady();

            // Set up lobby category if it doesn't exist
            setupDiscordEnvironment();

            getLogger().info("Connected to Discord successfully!");
        } catch (Exception e) {
            // Any failure while building, waiting or setting up lands here. The plugin disables
            // itself and returns before the proximity timer is scheduled, and the catch covers the
            // blocking complete() calls inside setupDiscordEnvironment as well.
            getLogger().severe("Failed to connect to Discord: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Start the proximity checker (every 1 second)
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::checkAllPlayersProximity, 20L, 20L);

        getLogger().info("SynoTo has been enabled!");
    }

    /**
     * Channels are cleaned up before shutdown because cleanupVoiceChannels uses blocking JDA
     * requests that need the connection still open.
     */
    @Override
    public void onDisable() {
        // Clean up proximity channels
        cleanupVoiceChannels();

        // Shutdown Discord connection
        if (jda != null) {
            jda.shutdown();
        }

        getLogger().info("SynoTo has been disabled!");
    }

    /**
     * Reads settings with fallback defaults. A missing token or guild ID yields a placeholder
     * string that only triggers a warning, so enabling still goes on to the connect attempt.
     * saveConfig at the end writes the in-memory config back to the file.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();
        discordToken = config.getString("discord.token", "YOUR_TOKEN_HERE");
        guildId = config.getString("discord.guild_id", "YOUR_GUILD_ID_HERE");
        // An empty category or lobby ID tells setupDiscordEnvironment to create that channel on
        // this start.
        categoryId = config.getString("discord.category_id", "");
        lobbyChannelId = config.getString("discord.lobby_channel_id", "");
        proximityDistance = config.getDouble("proximity_distance", 5.0);

        // Warn about placeholder values
        if (discordToken.equals("YOUR_TOKEN_HERE")) {
            getLogger().warning("Please set your Discord bot token in the config.yml!");
        }

        if (guildId.equals("YOUR_GUILD_ID_HERE")) {
            getLogger().warning("Please set your Discord guild ID in the config.yml!");
        }
        saveConfig();
    }

    /**
     * Makes sure the category and lobby exist and records their IDs. New channels are created with
     * blocking complete() calls so each ID is known before the next step needs it, and each new ID
     * is written to the config and saved so later starts reuse it. If the guild cannot be found,
     * the method returns before the channel setup and before cleanup runs.
     */
    private void setupDiscordEnvironment() {
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            getLogger().severe("Could not find Discord server with ID: " + guildId);
            return;
        }

        // Create or get category for proximity channels
        Category category;
        // Both an empty ID and a stale one (the category no longer exists in the guild) lead to a
        // fresh category named SynoTo, whose ID replaces the old value.
        if (categoryId.isEmpty()) {
            category = guild.createCategory("SynoTo").complete();
            categoryId = category.getId();
            FileConfiguration config = getConfig();
            config.set("discord.category_id", categoryId);
            saveConfig();
            getLogger().info("Created SynoTo category with ID: " + categoryId);
        } else {
            category = guild.getCategoryById(categoryId);
            if (category == null) {
                category = guild.createCategory("SynoTo").complete();
                categoryId = category.getId();
                FileConfiguration config = getConfig();
                config.set("discord.category_id", categoryId);
                saveConfig();
                getLogger().info("Re-created SynoTo category with ID: " + categoryId);
            }
        }

        // Create or get base lobby channel
        if (lobbyChannelId.isEmpty()) {
            // The lobby is created inside the category. cleanupVoiceChannels later deletes every
            // voice channel in that category except the one whose ID matches lobbyChannelId.
            VoiceChannel lobbyChannel = category.createVoiceChannel("SynoTo-Lobby").complete();
            lobbyChannelId = lobbyChannel.getId();

            // Set lobby channel permissions - deny @everyone the ability to speak
            lobbyChannel.getManager()
                    .putPermissionOverride(guild.getPublicRole(),
                            Arrays.asList(Permission.VOICE_CONNECT),
                            Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD))
                    .queue(
                            null,
                            error -> getLogger().warning("Failed to set lobby permissions: " + error.getMessage())
                    );

            // In this branch the permission override is queued rather than completed, so the ID is
            // saved before Discord confirms the override, and a failed override is only logged.
            FileConfiguration config = getConfig();
            config.set("discord.lobby_channel_id", lobbyChannelId);
            saveConfig();
            getLogger().info("Created SynoTo lobby channel with ID: " + lobbyChannelId);
        } else {
            // The lobby override lets @everyone connect but denies speaking and voice activity.
            // For an existing lobby it is applied again on every start, so edits made by hand in
            // Discord are overwritten.
            VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
            if (lobbyChannel == null) {
                lobbyChannel = category.createVoiceChannel("SynoTo-Lobby").complete();
                lobbyChannelId = lobbyChannel.getId();

                // Set lobby channel permissions - deny @everyone the ability to speak
                lobbyChannel.getManager()
                        .putPermissionOverride(guild.getPublicRole(),
                                Arrays.asList(Permission.VOICE_CONNECT),
                                Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD))
                        .complete();

                FileConfiguration config = getConfig();
                config.set("discord.lobby_channel_id", lobbyChannelId);
                saveConfig();
                getLogger().info("Re-created SynoTo lobby channel with ID: " + lobbyChannelId);
            } else {
                // Make sure lobby channel permissions are set correctly
                lobbyChannel.getManager()
                        .putPermissionOverride(guild.getPublicRole(),
                                Arrays.asList(Permission.VOICE_CONNECT),
                                Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD))
                        .complete();

                getLogger().info("Updated permissions for existing lobby channel");
            }
        }

        // Clean up any existing proximity channels that might be left over
        cleanupVoiceChannels();
    }

    /**
     * Only block changes get past the filter. For example, a move from x=10.2 to x=10.8 stays in
     * block 10 on all three axes and returns at once. Each move that passes and belongs to a
     * linked player schedules an async check, and the 2000 ms throttle in checkAllPlayersProximity
     * makes most of these runs return early.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Don't check every small movement, only block changes
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
                event.getFrom().getBlockY() == event.getTo().getBlockY() &&
                event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // Skip if player is not linked to Discord
        if (!playerDiscordIds.containsKey(playerUuid)) {
            return;
        }

        // Check proximity with all other players
        getServer().getScheduler().runTaskAsynchronously(this, this::checkAllPlayersProximity);
    }

    /**
     * Greets the player according to their link status. For a linked player it fetches the Discord
     * member and server-mutes them only if they are already in the lobby channel.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // Check if player is linked to Discord
        if (playerDiscordIds.containsKey(playerUuid)) {
            player.sendMessage("§a[SynoTo] §fYour Discord account is already linked!");
            player.sendMessage("§a[SynoTo] §fJoin the SynoTo-Lobby voice channel to use proximity voice chat.");

            // If player is linked and already has a Discord ID, try to server mute them if they're in the lobby
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                String discordId = playerDiscordIds.get(playerUuid);
                // retrieveMemberById asks Discord instead of reading the cache, so the lobby check
                // and the mute run in the callback after the join handler has returned.
                guild.retrieveMemberById(discordId).queue(member -> {
                    if (member != null && member.getVoiceState().inAudioChannel() &&
                            member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                        // Server mute them in the lobby
                        member.mute(true).queue(
                                success -> getLogger().info("Server muted " + member.getUser().getName() + " in lobby on join"),
                                error -> getLogger().warning("Failed to server mute member on join: " + error.getMessage())
                        );
                    }
                });
            }
        } else {
            player.sendMessage("§a[SynoTo] §fUse /linkdiscord <your_discord_id> to enable proximity voice chat!");
        }
    }

    /**
     * Iterates a HashMap copy, which is a snapshot of the groups at quit time. Each group that
     * holds the player gets its own async removePlayerFromGroup task, which does the blocking
     * moves and deletes off the server thread.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerUuid = event.getPlayer().getUniqueId();

        // Remove player from any proximity groups
        for (Map.Entry<String, Set<UUID>> entry : new HashMap<>(proximityGroups).entrySet()) {
            String groupId = entry.getKey();
            Set<UUID> members = entry.getValue();

            if (members.contains(playerUuid)) {
                getServer().getScheduler().runTaskAsynchronously(this, () -> removePlayerFromGroup(playerUuid, groupId));
            }
        }

        // Move player to lobby if they're in a proximity channel
        if (playerDiscordIds.containsKey(playerUuid)) {
            String discordId = playerDiscordIds.get(playerUuid);
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                // Uses the cached getMemberById, so a member missing from JDA's cache yields null
                // and nothing is moved. Only members sitting in some non-lobby voice channel are
                // moved, and the move is queued without a mute here.
                Member member = guild.getMemberById(discordId);
                if (member != null && member.getVoiceState().inAudioChannel() &&
                        !member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                    VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
                    if (lobbyChannel != null) {
                        guild.moveVoiceMember(member, lobbyChannel).queue();
                    }
                }
            }
        }
    }

    /**
     * Reads the player_links section that LinkDiscordCommand writes, where each key is a player
     * UUID string and each value a Discord ID. Keys that are not valid UUIDs are logged and
     * skipped, and empty or missing IDs are ignored. It must run after playerDiscordIds is created
     * and before any player events arrive.
     */
    private void loadPlayerLinks() {
        // Load saved player-Discord links
        if (getConfig().contains("player_links")) {
            ConfigurationSection linksSection = getConfig().getConfigurationSection("player_links");
            if (linksSection != null) {
                // getKeys(false) returns only the direct children of player_links, which are the
                // UUID strings.
                for (String uuidString : linksSection.getKeys(false)) {
                    try {
                        UUID playerUuid = UUID.fromString(uuidString);
                        String discordId = linksSection.getString(uuidString);
                        if (discordId != null && !discordId.isEmpty()) {
                            playerDiscordIds.put(playerUuid, discordId);
                            getLogger().info("Loaded Discord link for player: " + uuidString);
                        }
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in config: " + uuidString);
                    }
                }
            }
            getLogger().info("Loaded " + playerDiscordIds.size() + " player-Discord links");
        }
    }

    /**
     * Declared synchronized because the repeating timer and every onPlayerMove both run this on
     * async threads, so only one run at a time reads and updates lastProximityCheck and builds
     * groups.
     */
    public synchronized void checkAllPlayersProximity() {
        // Only process if there are at least 2 players with Discord links
        List<Player> onlinePlayers = new ArrayList<>(getServer().getOnlinePlayers());
        List<Player> linkedPlayers = onlinePlayers.stream()
                .filter(p -> playerDiscordIds.containsKey(p.getUniqueId()))
                .collect(Collectors.toList());

        // Returns before the throttle, so lastProximityCheck is not updated when fewer than two
        // linked players are online.
        if (linkedPlayers.size() < 2) {
            return;
        }

        // Throttle proximity checks to prevent API rate limits
        long currentTime = System.currentTimeMillis();
        // Example: if runs arrive at t=1000 and t=2500 ms, the second sees a 1500 ms gap and
        // returns, while a run at t=3000 sees exactly 2000 and proceeds.
        if (currentTime - lastProximityCheck < 2000) { // 2 second cooldown
            return;
        }
        lastProximityCheck = currentTime;

        // Calculate new proximity groups
        Set<UUID> processedPlayers = new HashSet<>();
        Map<String, Set<UUID>> newProximityGroups = new ConcurrentHashMap<>();

        // Builds groups greedily in the order of the online player list: the first unprocessed
        // player seeds a group, and others join if they are within range of every current member.
        // Example with a distance of 5, players on a line at A=0, B=4 and C=8 in that order: A
        // seeds and takes B (4 <= 5), while C is 8 from A and is skipped. C then seeds a group
        // alone and is dropped, so C stays ungrouped even though it is 4 from B.
        for (Player player : linkedPlayers) {
            UUID playerUuid = player.getUniqueId();
            if (processedPlayers.contains(playerUuid)) {
                continue;
            }

            Set<UUID> newGroup = ConcurrentHashMap.newKeySet();
            newGroup.add(playerUuid);
            processedPlayers.add(playerUuid);

            // Find all players within range
            for (Player otherPlayer : linkedPlayers) {
                UUID otherPlayerUuid = otherPlayer.getUniqueId();
                // Players already placed in an earlier group, or already added to this one, are
                // never looked at again, so each player ends up in at most one group.
                if (otherPlayerUuid.equals(playerUuid) || processedPlayers.contains(otherPlayerUuid)) {
                    continue;
                }

                // Check if in same world
                if (!player.getWorld().equals(otherPlayer.getWorld())) {
                    continue;
                }

                // Distance to the player the group was started from
                double distance = player.getLocation().distance(otherPlayer.getLocation());

                // Being in range of the seed is required but not enough. The loop below also
                // checks the distance to each current member, so a finished group holds players
                // who are all within range of one another, except for members skipped as offline.
                if (distance <= proximityDistance) {
                    // Only add the player if they are within range of every member already in the group
                    boolean closeToAll = true;
                    for (UUID memberUuid : newGroup) {
                        if (memberUuid.equals(otherPlayerUuid)) continue;

                        Player memberPlayer = getServer().getPlayer(memberUuid);
                        // A member who went offline after the list was built is skipped rather
                        // than blocking the candidate.
                        if (memberPlayer == null) continue;

                        if (!memberPlayer.getWorld().equals(otherPlayer.getWorld())) {
                            closeToAll = false;
                            break;
                        }

                        double memberDistance = otherPlayer.getLocation().distance(memberPlayer.getLocation());
                        if (memberDistance > proximityDistance) {
                            closeToAll = false;
                            break;
                        }
                    }

                    // A candidate that fails this test stays unprocessed, so it can still seed or
                    // join a later group in this same run.
                    if (closeToAll) {
                        newGroup.add(otherPlayerUuid);
                        processedPlayers.add(otherPlayerUuid);
                    }
                }
            }

            // Only create groups with more than one player
            if (newGroup.size() > 1) {
                // Find if this group already exists (by checking common members)
                boolean matchFound = false;
                // Keeps an existing group ID when the old and new member sets overlap by at least
                // 75% of each set. Example: old {A,B,C,D} and new {A,B,C} share 3, and 3 >=
                // 4*0.75=3 and 3 >= 3*0.75=2.25, so the ID is kept. Old {A,B} and new {A,B,C}
                // share 2, which meets 1.5 but not 2.25, so a new ID is made.
                for (Map.Entry<String, Set<UUID>> entry : proximityGroups.entrySet()) {
                    String existingGroupId = entry.getKey();
                    Set<UUID> existingMembers = entry.getValue();

                    // Check if there's significant overlap between existing and new group members
                    Set<UUID> intersection = new HashSet<>(existingMembers);
                    intersection.retainAll(newGroup);

                    // If there's at least 75% overlap in both directions, keep the existing group ID
                    if (!intersection.isEmpty() && intersection.size() >= existingMembers.size() * 0.75 &&
                            intersection.size() >= newGroup.size() * 0.75) {
                        // Reusing the ID lets processGroupChanges treat the change as members
                        // joining or leaving an existing channel, instead of deleting one channel
                        // and creating another.
                        newProximityGroups.put(existingGroupId, newGroup);
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    // Create new group with a unique ID
                    String groupId = UUID.randomUUID().toString();
                    // A fresh random ID is not in proximityGroups, so processGroupChanges will see
                    // it as a new channel to create.
                    newProximityGroups.put(groupId, newGroup);
                    getLogger().info("Created new proximity group with " + newGroup.size() + " players");
                }
            }
        }

        // While the lock is held, the new grouping is dropped rather than queued, and the next run
        // recomputes it from the current positions.
        if (!proximityChannelLock) {
            processGroupChanges(newProximityGroups);
        } else {
            getLogger().info("Skipping group processing - operations in progress");
        }
    }

    /**
     * Handles the admin-only /voicechattest command. Every path returns true, so Bukkit never
     * shows the command's usage text, and help or errors go out as chat messages instead.
     */
    public class VoiceChatTestCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Console senders are turned away because each subcommand needs the player's UUID to
            // find the Discord link.
            if (!(sender instanceof Player)) {
                sender.sendMessage("§c[SynoTo] §fThis command can only be used by players!");
                return true;
            }

            Player player = (Player) sender;

            // Check if player has admin permission
            if (!player.hasPermission("synoto.admin")) {
                player.sendMessage("§c[SynoTo] §fYou don't have permission to use this command!");
                return true;
            }

            if (args.length < 1) {
                player.sendMessage("§c[SynoTo] §fUsage: /voicechattest <check|solo|fix>");
                player.sendMessage("§c[SynoTo] §f  check - Check if your Discord connection is working");
                player.sendMessage("§c[SynoTo] §f  solo - Create a solo voice channel for testing");
                player.sendMessage("§c[SynoTo] §f  fix - Fix lobby permissions (mute users)");
                return true;
            }

            // Lower-casing makes the subcommand case-insensitive, so "CHECK" and "check" reach the
            // same branch.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "check":
                    return checkDiscordConnection(player);
                case "solo":
                    return createSoloChannel(player);
                case "fix":
                    return fixLobbyPermissions(player);
                default:
                    player.sendMessage("§c[SynoTo] §fUnknown subcommand. Use: check, solo, or fix");
                    return true;
            }
        }

        /**
         * Replies in two phases. Precondition errors are sent at once, while the status report
         * arrives later from the JDA callback, after onCommand has already returned true. The
         * category and lobby lines come from the JDA cache at the time the callback runs.
         */
        private boolean checkDiscordConnection(Player player) {
            UUID playerUuid = player.getUniqueId();

            if (!playerDiscordIds.containsKey(playerUuid)) {
                player.sendMessage("§c[SynoTo] §fYou haven't linked your Discord account yet!");
                player.sendMessage("§c[SynoTo] §fUse /linkdiscord <your_discord_id> to link your account.");
                return true;
            }

            String discordId = playerDiscordIds.get(playerUuid);
            Guild guild = jda.getGuildById(guildId);

            if (guild == null) {
                player.sendMessage("§c[SynoTo] §fError: Discord server not found!");
                player.sendMessage("§c[SynoTo] §fServer ID: " + guildId);
                return true;
            }

            // A failed retrieval reports through the error callback with JDA's message, not
            // through the null branch below.
            guild.retrieveMemberById(discordId).queue(
                    member -> {
                        if (member == null) {
                            player.sendMessage("§c[SynoTo] §fError: Your Discord account is linked but you're not in the Discord server!");
                            return;
                        }

                        player.sendMessage("§a[SynoTo] §fDiscord connection check:");
                        player.sendMessage("§a[SynoTo] §f- Discord account linked: §aYES");
                        player.sendMessage("§a[SynoTo] §f- Discord username: §a" + member.getUser().getName());
                        player.sendMessage("§a[SynoTo] §f- In voice channel: §a" + (member.getVoiceState().inAudioChannel() ? member.getVoiceState().getChannel().getName() : "NO"));

                        // Get category/channel status
                        Category category = guild.getCategoryById(categoryId);
                        VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);

                        player.sendMessage("§a[SynoTo] §f- Category exists: §a" + (category != null ? "YES" : "NO"));
                        player.sendMessage("§a[SynoTo] §f- Lobby channel exists: §a" + (lobbyChannel != null ? "YES" : "NO"));
                    },
                    error -> player.sendMessage("§c[SynoTo] §fError checking Discord connection: " + error.getMessage())
            );

            return true;
        }

        /**
         * Makes a temporary Test- channel in the category for one player. Connect is open to
         * everyone and speaking is allowed for that member, and the member is moved in and unmuted
         * if already in voice. The channel is removed about five minutes later. It is never
         * recorded in proximityChannels, so processGroupChanges ignores it, but
         * cleanupVoiceChannels deletes it with the other non-lobby channels in the category.
         */
        public boolean createSoloChannel(Player player) {
            UUID playerUuid = player.getUniqueId();

            if (!playerDiscordIds.containsKey(playerUuid)) {
                player.sendMessage("§c[SynoTo] §fYou haven't linked your Discord account yet!");
                return true;
            }

            String discordId = playerDiscordIds.get(playerUuid);
            Guild guild = jda.getGuildById(guildId);

            if (guild == null) {
                player.sendMessage("§c[SynoTo] §fError: Discord server not found!");
                return true;
            }

            // The category is checked before any request is sent, so no member lookup is made when
            // the category is gone.
            Category category = guild.getCategoryById(categoryId);
            if (category == null) {
                player.sendMessage("§c[SynoTo] §fError: SynoTo category not found!");
                return true;
            }

            // Get player's Discord member object
            guild.retrieveMemberById(discordId).queue(
                    member -> {
                        if (member == null) {
                            player.sendMessage("§c[SynoTo] §fError: Your Discord account is linked but you're not in the Discord server!");
                            return;
                        }

                        // Create a solo voice channel
                        String uniqueCode = generateUniqueCode();
                        // The Test- prefix keeps these channels apart by name from the Prox-
                        // channels that createNewProximityGroup makes.
                        String channelName = "Test-" + uniqueCode;

                        player.sendMessage("§a[SynoTo] §fCreating test channel: " + channelName);

                        category.createVoiceChannel(channelName).queue(
                                channel -> {
                                    // Grant permissions and move user
                                    channel.getManager()
                                            .putPermissionOverride(guild.getPublicRole(),
                                                    Arrays.asList(Permission.VOICE_CONNECT),
                                                    Collections.emptyList())
                                            .putPermissionOverride(member,
                                                    Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_CONNECT),
                                                    Collections.emptyList())
                                            .queue(
                                                    permSuccess -> {
                                                        // A move needs the member to be connected to voice,
                                                        // so a member outside voice is told the channel name
                                                        // and asked to join by hand.
                                                        if (member.getVoiceState().inAudioChannel()) {
                                                            // Move member to channel and explicitly unmute for test
                                                            guild.moveVoiceMember(member, channel).queue(
                                                                    success -> {
                                                                        player.sendMessage("§a[SynoTo] §fYou have been moved to the test channel!");

                                                                        // Server unmute them in this channel
                                                                        member.mute(false).queue(
                                                                                unmuted -> getLogger().info("Server unmuted " + member.getUser().getName() + " in test channel"),
                                                                                error -> getLogger().warning("Failed to server unmute in test channel: " + error.getMessage())
                                                                        );
                                                                    },
                                                                    error -> player.sendMessage("§c[SynoTo] §fError moving you to test channel: " + error.getMessage())
                                                            );
                                                        } else {
                                                            player.sendMessage("§a[SynoTo] §fTest channel created! Please join '" + channelName + "' in Discord to test.");
                                                        }
                                                    },
                                                    permError -> player.sendMessage("§c[SynoTo] §fError setting channel permissions: " + permError.getMessage())
                                            );

                                    // Auto-delete channel after 5 minutes
                                    getServer().getScheduler().runTaskLaterAsynchronously(SynoTo.this, () -> {
                                        // Move any lingering members back to lobby
                                        if (channel.getMembers().size() > 0) {
                                            // This runs 20 * 300 = 6000 ticks after creation,
                                            // which is five minutes at 20 ticks per second.
                                            // Members still in the test channel are moved to the
                                            // lobby and muted once each move succeeds.
                                            VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
                                            if (lobbyChannel != null) {
                                                // The member list is copied first, since the
                                                // channel's members change while the moves go
                                                // through.
                                                List<Member> membersToMove = new ArrayList<>(channel.getMembers());

                                                for (Member channelMember : membersToMove) {
                                                    guild.moveVoiceMember(channelMember, lobbyChannel).queue(
                                                            moveSuccess -> {
                                                                // Server mute them in the lobby
                                                                channelMember.mute(true).queue();
                                                            }
                                                    );
                                                }
                                            }
                                        }

                                        // Deletion waits another 20 ticks so the queued moves can
                                        // complete before the channel disappears.
                                        getServer().getScheduler().runTaskLaterAsynchronously(SynoTo.this, () -> {
                                                    channel.delete().queue(
                                                            success -> player.sendMessage("§a[SynoTo] §fTest channel auto-deleted after 5 minutes."),
                                                            error -> getLogger().warning("Failed to auto-delete test channel: " + error.getMessage())
                                                    );
                                                }, 20L
                                        );
                                    }, 20 * 300L);
                                },
                                error -> player.sendMessage("§c[SynoTo] §fError creating test channel: " + error.getMessage())
                        );
                    },
                    error -> player.sendMessage("§c[SynoTo] §fError retrieving Discord member: " + error.getMessage())
            );

            return true;
        }

        // Re-apply lobby permissions and server-mute everyone in the lobby
        private boolean fixLobbyPermissions(Player player) {
            // Applies again the same lobby override that setupDiscordEnvironment sets, then
            // server-mutes whoever is in the lobby.
            Guild guild = jda.getGuildById(guildId);
            if (guild == null) {
                player.sendMessage("§c[SynoTo] §fError: Discord server not found!");
                return true;
            }

            VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
            if (lobbyChannel == null) {
                player.sendMessage("§c[SynoTo] §fError: Lobby channel not found!");
                return true;
            }

            player.sendMessage("§a[SynoTo] §fFixing lobby permissions...");

            // Update lobby permissions to ensure users are muted there
            lobbyChannel.getManager()
                    .putPermissionOverride(guild.getPublicRole(),
                            Arrays.asList(Permission.VOICE_CONNECT),
                            Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD))
                    .queue(
                            success -> {
                                // Mutes go out only after Discord confirms the override, with one
                                // queued request per member listed in the lobby, and each result
                                // is logged on its own.
                                player.sendMessage("§a[SynoTo] §fLobby permissions fixed! Users will be server-muted in the lobby now.");

                                // Force mute all users currently in the lobby
                                for (Member member : lobbyChannel.getMembers()) {
                                    // Compares the member's voice channel with the lobby ID once
                                    // more and skips the mute when they differ.
                                    if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                                        member.mute(true).queue(
                                                muteSuccess -> getLogger().info("Server muted " + member.getUser().getName() + " in lobby during fix"),
                                                error -> getLogger().warning("Failed to server mute member during fix: " + error.getMessage())
                                        );
                                    }
                                }
                            },
                            error -> player.sendMessage("§c[SynoTo] §fError fixing lobby permissions: " + error.getMessage())
                    );

            return true;
        }
    }


    /**
     * Compares the freshly computed groups with proximityGroups and applies a single group-level
     * step per call. Deleting a disbanded group takes priority. Otherwise it adds one new member
     * to a known group, or removes one member who left, or creates one new group's channel. Groups
     * not touched this round are handled in later rounds, one step at least every 3000 ms.
     */
    private void processGroupChanges(Map<String, Set<UUID>> newGroups) {
        // The lock is taken before the cooldown check, and each early return below clears it. The
        // normal path leaves it set and clears it from a task 5 ticks later, which blocks
        // processing from overlapping runs during that time.
        proximityChannelLock = true;

        // Skip this round if an operation was done recently
        long currentTime = System.currentTimeMillis();
        // A round rejected by the cooldown throws away the new grouping; checkAllPlayersProximity
        // rebuilds it on a later run.
        if (currentTime - lastChannelOperation < CHANNEL_OP_COOLDOWN) {
            proximityChannelLock = false;
            return;
        }

        // Set timestamp for this operation
        lastChannelOperation = currentTime;

        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            proximityChannelLock = false;
            return;
        }

        Category category = guild.getCategoryById(categoryId);
        if (category == null) {
            proximityChannelLock = false;
            return;
        }

        VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
        if (lobbyChannel == null) {
            proximityChannelLock = false;
            return;
        }

        // Handle deletion of disbanded groups first
        Set<String> groupsToDelete = new HashSet<>(proximityGroups.keySet());
        // The groups to delete are the current IDs that are missing from the new grouping.
        // Example: current {g1,g2} and new {g2,g3} leave {g1}, which is deleted this round, while
        // g3 waits for a later round.
        groupsToDelete.removeAll(newGroups.keySet());

        // When any group is due for deletion, only the else branch runs, so additions and
        // membership changes wait until no disbanded groups remain.
        if (groupsToDelete.isEmpty()) {
            // No groups to delete, handle additions and removals

            // Process ONLY ONE KEY OPERATION PER SCHEDULE to minimize API calls
            boolean operationDone = false;

            // Handle group member changes first (priority)
            for (Map.Entry<String, Set<UUID>> entry : new HashMap<>(newGroups).entrySet()) {
                String groupId = entry.getKey();
                Set<UUID> members = entry.getValue();

                // A known group whose channel ID is unknown, or whose channel can no longer be
                // found, is passed over without any change. An unknown ID means a new group, and
                // its channel is created asynchronously; proximityGroups only records it in the
                // creation callback, so until then it still counts as new.
                if (proximityGroups.containsKey(groupId)) {
                    // Existing group, check for membership changes
                    Set<UUID> existingMembers = proximityGroups.get(groupId);
                    Set<UUID> newMembers = new HashSet<>(members);
                    newMembers.removeAll(existingMembers);

                    String channelId = proximityChannels.get(groupId);
                    if (channelId != null) {
                        VoiceChannel channel = guild.getVoiceChannelById(channelId);
                        if (channel != null) {
                            if (!newMembers.isEmpty()) {
                                // Just add ONE new member to avoid rate limits
                                UUID memberUuid = newMembers.iterator().next();
                                // existingMembers is the set stored in proximityGroups, so adding
                                // to it records the member at once and the next round sees them as
                                // present.
                                addPlayerToChannel(guild, channel, memberUuid);
                                existingMembers.add(memberUuid);
                                operationDone = true;
                                break; // Exit after ONE operation
                            } else {
                                // Check for removed members
                                Set<UUID> leftMembers = new HashSet<>(existingMembers);
                                // Leavers are checked only when nobody joined, so a group where
                                // players both joined and left handles the join first and the
                                // leave in a later round.
                                leftMembers.removeAll(members);
                                if (!leftMembers.isEmpty()) {
                                    // Just remove ONE member to avoid rate limits
                                    UUID leftUuid = leftMembers.iterator().next();
                                    // movePlayerToLobby returns at once after queuing Discord
                                    // requests, and the member is dropped from the stored set
                                    // whether or not the move later succeeds.
                                    movePlayerToLobby(guild, lobbyChannel, leftUuid);
                                    existingMembers.remove(leftUuid);
                                    operationDone = true;
                                    break; // Exit after ONE operation
                                }

                                // Update group members if no operations were needed
                                proximityGroups.put(groupId, members);
                            }
                        }
                    }
                } else if (!operationDone) {
                    // One new group to create
                    createNewProximityGroup(guild, category, groupId, members);
                    operationDone = true;
                    break; // Exit after ONE operation
                }
            }
        } else {
            // Only process ONE group deletion per schedule
            String groupId = groupsToDelete.iterator().next();
            // Only the first ID returned by the set's iterator is deleted; any others stay due and
            // are handled one per round.
            deleteProximityGroup(guild, lobbyChannel, groupId);
        }

        // Unlock after a short delay
        getServer().getScheduler().runTaskLaterAsynchronously(this,
                () -> proximityChannelLock = false, 5); // 5 tick delay
    }

    /**
     * Moves each linked member who is still in the group's channel to the lobby, then deletes the
     * channel after a short delay. Tracking for the group is removed in every outcome, including a
     * missing channel, missing tracking data, a failed delete or an exception.
     */
    private void deleteProximityGroup(Guild guild, VoiceChannel lobbyChannel, String groupId) {
        getLogger().info("Deleting proximity group: " + groupId);

        // Get members of this group to move back to lobby
        Set<UUID> members = proximityGroups.get(groupId);
        String channelId = proximityChannels.get(groupId);

        if (members != null && channelId != null) {
            VoiceChannel channel = guild.getVoiceChannelById(channelId);
            if (channel != null) {
                // Move ALL members in this group to lobby at once
                for (UUID memberUuid : new HashSet<>(members)) {
                    if (playerDiscordIds.containsKey(memberUuid)) {
                        String discordId = playerDiscordIds.get(memberUuid);
                        Member member = guild.getMemberById(discordId);

                        // Uses the cached member and moves only those whose voice state shows this
                        // channel, so members who already left voice or went elsewhere are left
                        // alone.
                        if (member != null && member.getVoiceState().inAudioChannel() &&
                                member.getVoiceState().getChannel().getId().equals(channelId)) {

                            // Move to lobby followed by muting
                            try {
                                // The mute is chained to the move's success, so it is sent only
                                // after Discord accepts the move.
                                guild.moveVoiceMember(member, lobbyChannel).queue(
                                        success -> member.mute(true).queue(
                                                muteSuccess -> getLogger().info("Server muted " + member.getUser().getName() + " in lobby"),
                                                error -> getLogger().warning("Failed to server mute member: " + error.getMessage())
                                        ),
                                        error -> getLogger().warning("Failed to move member to lobby: " + error.getMessage())
                                );
                            } catch (Exception e) {
                                getLogger().warning("Exception moving member to lobby: " + e.getMessage());
                            }
                        }
                    }
                }

                // Schedule channel deletion after a short delay to allow the moves to complete
                getServer().getScheduler().runTaskLaterAsynchronously(this, () -> {
                    // Runs 20 ticks (about one second) after the moves are queued. This delay is
                    // shorter than the 3000 ms cooldown in processGroupChanges, and the tracking
                    // entries stay in both maps until the delete callback runs.
                    try {
                        channel.delete().queue(
                                success -> {
                                    getLogger().info("Deleted disbanded group channel: " + channel.getName());
                                    proximityGroups.remove(groupId);
                                    proximityChannels.remove(groupId);
                                },
                                error -> {
                                    getLogger().warning("Failed to delete channel: " + error.getMessage());
                                    // Still remove from our tracking even if deletion failed
                                    proximityGroups.remove(groupId);
                                    proximityChannels.remove(groupId);
                                }
                        );
                    } catch (Exception e) {
                        getLogger().warning("Exception deleting channel: " + e.getMessage());
                        proximityGroups.remove(groupId);
                        proximityChannels.remove(groupId);
                    }
                }, 20L); // 1 second delay for API operations to complete
            } else {
                // Channel doesn't exist, just clean up our tracking
                proximityGroups.remove(groupId);
                proximityChannels.remove(groupId);
            }
        } else {
            // No members or channel ID, just clean up
            proximityGroups.remove(groupId);
            proximityChannels.remove(groupId);
        }
    }

    /**
     * Creates a Prox- channel, records it in both tracking maps once Discord returns it, opens
     * connect to everyone, and then adds members one at a time. Creation failures are only logged
     * and leave no tracking, so the group still looks new in later rounds.
     */
    private void createNewProximityGroup(Guild guild, Category category, String groupId, Set<UUID> members) {
        String uniqueCode = generateUniqueCode();
        String channelName = "Prox-" + uniqueCode;

        getLogger().info("Creating new proximity group channel: " + channelName);

        // Create the channel, then set permissions
        try {
            category.createVoiceChannel(channelName).queue(
                    channel -> {
                        // Store the channel in our tracking
                        proximityChannels.put(groupId, channel.getId());
                        // The members set passed in becomes the stored group set, so later
                        // in-place changes by processGroupChanges affect the same set this method
                        // iterates.
                        proximityGroups.put(groupId, members);

                        // FIRST allow everyone to connect but not speak yet
                        channel.getManager()
                                .putPermissionOverride(guild.getPublicRole(),
                                        Arrays.asList(Permission.VOICE_CONNECT),
                                        Collections.emptyList())
                                .queue(
                                        channelSetupSuccess -> {
                                            // Add first member immediately, then queue up others to be added one by one
                                            if (!members.isEmpty()) {
                                                // Get iterator to process members one by one
                                                Iterator<UUID> iterator = members.iterator();
                                                if (iterator.hasNext()) {
                                                    // Add first member immediately
                                                    UUID firstMemberUuid = iterator.next();
                                                    addPlayerToChannel(guild, channel, firstMemberUuid);

                                                    // Schedule remaining members to be added with delay
                                                    int delay = 1;
                                                    // The first member is added at once and each further
                                                    // member one second after the previous one. Example
                                                    // with three members: the second is added after 20
                                                    // ticks and the third after 40.
                                                    while (iterator.hasNext()) {
                                                        UUID memberUuid = iterator.next();
                                                        final int finalDelay = delay;
                                                        // The channel is looked up again by ID when the task
                                                        // runs, so if it was deleted in the meantime the
                                                        // lookup gives null and addPlayerToChannel logs and
                                                        // stops.
                                                        getServer().getScheduler().runTaskLaterAsynchronously(this, () ->
                                                                        addPlayerToChannel(guild, guild.getVoiceChannelById(channel.getId()), memberUuid),
                                                                finalDelay * 20L // Add one player per second
                                                        );
                                                        delay++;
                                                    }
                                                }
                                            }
                                        },
                                        error -> getLogger().warning("Failed to set channel permissions: " + error.getMessage())
                                );
                    },
                    error -> getLogger().warning("Failed to create voice channel: " + error.getMessage())
            );
        } catch (Exception e) {
            getLogger().warning("Exception creating voice channel: " + e.getMessage());
        }
    }

    private void handleSinglePlayerGroup(Guild guild, VoiceChannel lobbyChannel, VoiceChannel channel, String groupId, Set<UUID> members) {
        // Only one member left in this group
        // Move them back to lobby and delete the channel
        UUID lastMemberUuid = members.iterator().next();
        if (playerDiscordIds.containsKey(lastMemberUuid)) {
            String discordId = playerDiscordIds.get(lastMemberUuid);
            Member member = guild.getMemberById(discordId);

            if (member != null && member.getVoiceState().inAudioChannel() &&
                    member.getVoiceState().getChannel().getId().equals(channel.getId())) {

                // Move back to lobby
                guild.moveVoiceMember(member, lobbyChannel).queue(
                        moveSuccess -> {
                            // Server mute them in the lobby
                            if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                                member.mute(true).queue(
                                        muteSuccess -> getLogger().info("Server muted last member " + member.getUser().getName() + " in lobby"),
                                        error -> getLogger().warning("Failed to server mute last member: " + error.getMessage())
                                );
                            }

                            // Then delete the channel
                            channel.delete().queue(
                                    deleteSuccess -> {
                                        getLogger().info("Deleted single-member channel: " + channel.getName());
                                        proximityGroups.remove(groupId);
                                        proximityChannels.remove(groupId);
                                    },
                                    error -> getLogger().warning("Failed to delete single-member channel: " + error.getMessage())
                            );
                        }
                );
            }
        }
    }

    private void movePlayersToChannel(Guild guild, VoiceChannel channel, Set<UUID> members) {
        for (UUID memberUuid : members) {
            addPlayerToChannel(guild, channel, memberUuid);
        }
    }

    /**
     * Moves a player back to the lobby channel without restoring permissions
     */
    private void movePlayerToLobby(Guild guild, VoiceChannel lobbyChannel, UUID playerUuid) {
        // A null lobby only logs a warning, so callers that pass a channel lookup result straight
        // in get no exception.
        if (lobbyChannel == null) {
            getLogger().warning("Attempted to move player to null lobby channel");
            return;
        }

        if (playerDiscordIds.containsKey(playerUuid)) {
            String discordId = playerDiscordIds.get(playerUuid);

            try {
                // Looks the member up through Discord rather than the cache; an unlinked UUID
                // falls through and nothing happens.
                guild.retrieveMemberById(discordId).queue(
                        member -> {
                            if (member == null) {
                                getLogger().warning("Discord member not found: " + discordId);
                                return;
                            }

                            // Only attempt to move if in a voice channel
                            if (member.getVoiceState().inAudioChannel()) {
                                try {
                                    // The member is moved only if connected to voice, and the mute
                                    // is sent only when the member's voice state reports the lobby
                                    // channel after the move succeeds.
                                    guild.moveVoiceMember(member, lobbyChannel).queue(
                                            success -> {
                                                // Verify member is actually in the lobby before trying to server mute them
                                                if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                                                    member.mute(true).queue(
                                                            muteSuccess -> getLogger().info("Server muted " + member.getUser().getName() + " in lobby"),
                                                            error -> getLogger().warning("Failed to server mute member: " + error.getMessage())
                                                    );
                                                }
                                            },
                                            error -> getLogger().warning("Failed to move member to lobby: " + error.getMessage())
                                    );
                                } catch (Exception e) {
                                    getLogger().warning("Exception moving member to lobby: " + e.getMessage());
                                }
                            }
                        },
                        error -> getLogger().warning("Failed to retrieve Discord member: " + error.getMessage())
                );
            } catch (Exception e) {
                getLogger().warning("Exception retrieving Discord member: " + e.getMessage());
            }
        }
    }

    /**
     * Grants a linked member speak and voice-activity rights on the channel, then moves them in
     * and lifts their server mute. Each async step first checks that the channel still exists,
     * because it may be deleted between queued requests. An unlinked UUID returns silently.
     */
    private void addPlayerToChannel(Guild guild, VoiceChannel channel, UUID memberUuid) {
        // Add a safety check for null channel
        if (channel == null) {
            getLogger().warning("Attempted to add player to null channel");
            return;
        }

        if (playerDiscordIds.containsKey(memberUuid)) {
            String discordId = playerDiscordIds.get(memberUuid);

            try {
                // Get member with error handling
                guild.retrieveMemberById(discordId).queue(
                        member -> {
                            if (member == null) {
                                getLogger().warning("Discord member not found: " + discordId);
                                return;
                            }

                            // Proceed with adding permissions only if channel still exists
                            try {
                                // Check if channel still exists before operations
                                VoiceChannel currentChannel = guild.getVoiceChannelById(channel.getId());
                                // First existence check, made before the override is sent, using
                                // the channel's ID rather than the object passed in.
                                if (currentChannel == null) {
                                    getLogger().warning("Channel no longer exists: " + channel.getId());
                                    return;
                                }

                                // Grant speaking permission
                                currentChannel.getManager()
                                        .putPermissionOverride(member,
                                                Arrays.asList(Permission.VOICE_SPEAK, Permission.VOICE_USE_VAD),
                                                Collections.emptyList())
                                        .queue(
                                                success -> {
                                                    try {
                                                        // Re-fetch the channel to ensure it still exists
                                                        VoiceChannel finalChannel = guild.getVoiceChannelById(channel.getId());
                                                        // Second check after the override succeeds, since
                                                        // the channel may be deleted while that request is
                                                        // in flight.
                                                        if (finalChannel == null) {
                                                            getLogger().warning("Channel was deleted before move: " + channel.getId());
                                                            return;
                                                        }

                                                        // Only attempt to move if the member is in a voice channel
                                                        if (member.getVoiceState().inAudioChannel()) {
                                                            // Members outside voice cannot be moved, so they
                                                            // keep only the speak override and the branch below
                                                            // logs it. The unmute is chained to a successful
                                                            // move.
                                                            guild.moveVoiceMember(member, finalChannel).queue(
                                                                    moveSuccess -> {
                                                                        member.mute(false).queue(
                                                                                muteSuccess -> getLogger().info("Server unmuted " + member.getUser().getName() + " in proximity channel"),
                                                                                error -> getLogger().warning("Failed to server unmute member: " + error.getMessage())
                                                                        );
                                                                    },
                                                                    error -> getLogger().warning("Failed to move member to proximity channel: " + error.getMessage())
                                                            );
                                                        } else {
                                                            getLogger().info("Member " + member.getUser().getName() + " not in a voice channel, can't move");
                                                        }
                                                    } catch (Exception e) {
                                                        getLogger().warning("Exception during member move: " + e.getMessage());
                                                    }
                                                },
                                                error -> getLogger().warning("Failed to set member permissions: " + error.getMessage())
                                        );
                            } catch (Exception e) {
                                getLogger().warning("Exception processing channel permissions: " + e.getMessage());
                            }
                        },
                        error -> getLogger().warning("Failed to retrieve Discord member: " + error.getMessage())
                );
            } catch (Exception e) {
                getLogger().warning("Exception retrieving Discord member: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on an async scheduler thread from onPlayerQuit and uses blocking complete() calls, so
     * each move finishes before the mute check and the channel delete. Example: in group {A,B}
     * when A quits, the set becomes {B}, B is moved to the lobby and the channel is deleted. In
     * {A,B,C} the set becomes {B,C} and the channel stays.
     */
    private void removePlayerFromGroup(UUID playerUuid, String groupId) {
        Set<UUID> members = proximityGroups.get(groupId);
        if (members != null) {
            // Removes the player from the stored set in place, so processGroupChanges sees the
            // smaller group on its next round.
            members.remove(playerUuid);

            // Move player back to lobby
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                String channelId = proximityChannels.get(groupId);
                VoiceChannel channel = null;

                if (channelId != null) {
                    channel = guild.getVoiceChannelById(channelId);
                }

                VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);

                if (playerDiscordIds.containsKey(playerUuid)) {
                    String discordId = playerDiscordIds.get(playerUuid);
                    // Uses the cached member lookup; a member missing from JDA's cache, or not in
                    // voice, is not moved.
                    Member member = guild.getMemberById(discordId);

                    if (member != null && lobbyChannel != null && member.getVoiceState().inAudioChannel()) {
                        try {
                            // Move back to lobby in a blocking fashion first to ensure the move happens
                            guild.moveVoiceMember(member, lobbyChannel).complete();

                            // Server mute them after they're in the lobby
                            if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                                // The mute is sent only when the member's voice state reports the
                                // lobby after the blocking move.
                                member.mute(true).queue(
                                        success -> getLogger().info("Server muted " + member.getUser().getName() + " in lobby"),
                                        error -> getLogger().warning("Failed to server mute member: " + error.getMessage())
                                );
                            }
                        } catch (Exception e) {
                            getLogger().warning("Failed to move player to lobby: " + e.getMessage());
                        }
                    }
                }

                // If group is getting too small (1 or 0 players), clean up
                if (members.size() <= 1) {
                    // First move the remaining player to the lobby if any
                    if (members.size() == 1) {
                        // With one member left, a channel can no longer hold a conversation, so
                        // that member is moved out before the channel is deleted. With zero
                        // members, only the delete and cleanup run.
                        UUID remainingUuid = members.iterator().next();
                        if (playerDiscordIds.containsKey(remainingUuid)) {
                            String discordId = playerDiscordIds.get(remainingUuid);
                            Member member = guild.getMemberById(discordId);

                            if (member != null && lobbyChannel != null && member.getVoiceState().inAudioChannel()) {
                                try {
                                    // Move to lobby in a blocking fashion
                                    guild.moveVoiceMember(member, lobbyChannel).complete();

                                    // Server mute them after they're in the lobby
                                    if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                                        member.mute(true).queue(
                                                success -> getLogger().info("Server muted last member " + member.getUser().getName() + " in lobby"),
                                                error -> getLogger().warning("Failed to server mute last member: " + error.getMessage())
                                        );
                                    }

                                    getLogger().info("Moved last player " + discordId + " to lobby before deleting channel");
                                } catch (Exception e) {
                                    getLogger().warning("Failed to move last player to lobby: " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Then delete the channel
                    if (channel != null) {
                        try {
                            // A failed delete is logged, and the tracking entries below are
                            // removed anyway.
                            channel.delete().complete();
                            getLogger().info("Deleted voice channel " + channelId + " after player left");
                        } catch (Exception e) {
                            getLogger().warning("Failed to delete voice channel: " + e.getMessage());
                        }
                    }

                    // Clean up our tracking
                    proximityGroups.remove(groupId);
                    // Both maps are cleared for the group even when the channel lookup returned
                    // null.
                    proximityChannels.remove(groupId);
                }
            }
        }
    }

    // Generate a 6 character unique code for channel names
    private String generateUniqueCode() {
        // Draws 6 characters from 36 symbols, which gives 36^6 = 2,176,782,336 possible codes.
        // Each call makes a new Random, and codes are not compared with existing channel names.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < 6; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }

        return code.toString();
    }

    // Clean up any existing proximity channels
    private void cleanupVoiceChannels() {
        // Discord may never have connected
        if (jda == null) return;

        Guild guild = jda.getGuildById(guildId);
        if (guild == null) return;

        Category category = guild.getCategoryById(categoryId);
        if (category == null) return;

        VoiceChannel lobbyChannel = guild.getVoiceChannelById(lobbyChannelId);
        if (lobbyChannel == null) return;

        // Move all members in all other voice channels to the lobby
        List<VoiceChannel> channels = category.getVoiceChannels();
        for (VoiceChannel channel : channels) {
            // Every voice channel in the category other than the lobby is emptied and deleted,
            // including the Test- channels from /voicechattest solo.
            if (!channel.getId().equals(lobbyChannelId)) {
                // Move all members to lobby
                List<Member> membersToMove = new ArrayList<>(channel.getMembers());
                for (Member member : membersToMove) {
                    // Add explicit error handling for each member move
                    try {
                        // Move and mute in a blocking fashion: on disable no task may run later, a request queued
                        // just before JDA shuts down may be dropped, and the channel must be empty first
                        guild.moveVoiceMember(member, lobbyChannel).complete();
                        // Server mute them in the lobby
                        if (member.getVoiceState().getChannel().getId().equals(lobbyChannelId)) {
                            // Mutes only when the cached voice state reports the lobby after the
                            // blocking move; otherwise the member is left unmuted.
                            member.mute(true).complete();
                        }
                    } catch (Exception error) {
                        getLogger().warning("Failed to move member during cleanup: " + error.getMessage());
                    }
                }

                try {
                    // Deletion is tried even if some moves failed, and its failure is only logged.
                    channel.delete().complete();
                    getLogger().info("Cleaned up voice channel: " + channel.getName());
                } catch (Exception error) {
                    getLogger().warning("Failed to delete channel during cleanup: " + error.getMessage());
                }
            }
        }

        // Clear proximity group tracking
        proximityGroups.clear();
        // Tracking is cleared whatever the outcome of the deletes above, so the next proximity
        // rounds start with no known groups.
        proximityChannels.clear();
    }


    /**
     * Handles /linkdiscord <id>. It checks the ID against the guild's members before storing it,
     * so only IDs of members of the configured guild get linked. The reply and the save happen in
     * the JDA callback, after onCommand returns.
     */
    public class LinkDiscordCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§c[SynoTo] §fThis command can only be used by players!");
                return true;
            }

            Player player = (Player) sender;
            // Exactly one argument is accepted; zero or several arguments both print the usage and
            // the hint on finding an ID.
            if (args.length != 1) {
                player.sendMessage("§c[SynoTo] §fUsage: /linkdiscord <your_discord_id>");
                player.sendMessage("§c[SynoTo] §fTo get your Discord ID, enable Developer Mode in Discord settings, then right-click your name and select 'Copy ID'");
                return true;
            }

            String discordId = args[0];
            // The guild is looked up from the JDA cache, and a missing guild stops the command
            // before any request is made.
            Guild guild = jda.getGuildById(guildId);

            if (guild == null) {
                player.sendMessage("§c[SynoTo] §fError: Discord server not found. Please contact an administrator.");
                return true;
            }

            // Verify the Discord ID exists in the guild
            try {
                // Errors from the request itself arrive in the error callback; the catch below
                // only covers an ID rejected synchronously as a NumberFormatException.
                guild.retrieveMemberById(discordId).queue(
                        member -> {
                            if (member != null) {
                                // Linking again replaces this player's earlier ID in both the map
                                // and the config. Nothing stops the same Discord ID from being
                                // stored under several players.
                                playerDiscordIds.put(player.getUniqueId(), discordId);
                                player.sendMessage("§a[SynoTo] §fYour Discord account has been linked successfully!");
                                player.sendMessage("§a[SynoTo] §fJoin the SynoTo-Lobby voice channel in Discord to use proximity voice chat.");

                                // Save link to config
                                getConfig().set("player_links." + player.getUniqueId().toString(), discordId);
                                // Saved under player_links.<uuid>, the path loadPlayerLinks reads
                                // on the next enable, so the link lasts across restarts.
                                saveConfig();
                            } else {
                                player.sendMessage("§c[SynoTo] §fError: Discord user not found in the server. Make sure you're in the Discord server and the ID is correct.");
                            }
                        },
                        error -> player.sendMessage("§c[SynoTo] §fError: Invalid Discord ID. Please make sure the ID is correct.")
                );
            } catch (NumberFormatException e) {
                player.sendMessage("§c[SynoTo] §fError: Invalid Discord ID. Please make sure the ID is correct.");
            }

            return true;
        }
    }

    private class DiscordEventListener extends ListenerAdapter {
    }
}
