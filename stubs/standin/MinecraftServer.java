// Minecraft server stand-in: not a Minecraft server. It loads the plug-in named by plugin.yml (from the class
// path), gives it its data folder plugins/<name>/ under the server folder, enables it, and reads console lines
// that stand for what players do; lines for the Discord stand-in go to it. What the plug-in sends a player is
// printed as "[to <name>] <text>".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server {
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+): /(.+)");

    private final File folder;
    private final DiscordServer discord;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<String> transcript = new CopyOnWriteArrayList<>();
    private final CommandSender consoleSender = this::print;
    private JavaPlugin plugin;

    public MinecraftServer(File folder, DiscordServer discord) {
        this.folder = folder;
        this.discord = discord;
    }

    /** Usage: MinecraftServer <guild file of the Discord stand-in>; the working folder is the server folder. */
    public static void main(String[] args) throws Exception {
        DiscordServer discord = DiscordServer.start(Path.of(args[0]));
        MinecraftServer server = new MinecraftServer(new File("."), discord);
        server.load();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line.trim());
        }
        server.stop();
        Thread.sleep(2000); // the time a server takes to save its worlds: the bot's last requests land meanwhile
        server.print(discord.describe());
        System.exit(0);
    }

    /** Reads plugin.yml, creates its main class, gives it its data folder and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, name, new File(folder, "plugins/" + name), commands.keySet(), new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        print("[INFO] Enabling " + name);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Disables the plug-in, as the console line "stop" does before the server exits. */
    public void stop() {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /** Carries out one console line. */
    public void console(String line) {
        Matcher playerCommand = PLAYER_COMMAND.matcher(line);
        String[] words = line.split("\\s+");
        Player player = words.length > 1 ? players.get(words[1].toLowerCase()) : null;
        if (line.isEmpty()) {
            return;
        } else if (line.startsWith("/")) {
            dispatch(consoleSender, line.substring(1));
        } else if (playerCommand.matches()) {
            Player sender = players.get(playerCommand.group(1).toLowerCase());
            if (sender == null) {
                print(playerCommand.group(1) + " is not online");
            } else {
                dispatch(sender, playerCommand.group(2));
            }
        } else if (words[0].equals("join") && words.length == 2) {
            if (player == null) {
                // Every player joins at 0, 64, 0 in the world named world, rather than at a saved
                // position or the world's spawn as on Bukkit.
                player = new Player(words[1], new Location(world("world"), 0, 64, 0), this::print);
                player.setOp(ops.contains(words[1].toLowerCase()));
                players.put(words[1].toLowerCase(), player);
                print(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
        } else if (words[0].equals("op") && words.length == 2) {
            ops.add(words[1].toLowerCase());
            if (player != null) {
                player.setOp(true);
            }
            print("Made " + words[1] + " a server operator");
        } else if (words[0].equals("move") && (words.length == 5 || words.length == 6) && player != null) {
            Location from = player.getLocation();
            Location to = new Location(words.length == 6 ? world(words[5]) : from.getWorld(),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            player.setLocation(to);
            // The new location is set before the event and never restored, unlike Bukkit, where
            // cancelling a PlayerMoveEvent sends the player back to the from location.
            pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
        } else if (words[0].equals("quit") && words.length == 2 && player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(words[1].toLowerCase());
            print(player.getName() + " left the game");
        } else if (words[0].equals("voice") && words.length == 3 && discord != null) {
            print(discord.voice(words[1], words[2]));
        } else if (words[0].equals("discord") && discord != null) {
            print(discord.describe());
        } else {
            print("Unknown console line (join, op, move, <name>: /<command>, /<command>, quit, voice, discord, stop): " + line);
        }
    }

    // Runs a command as Bukkit does: unknown commands are refused, and a command that throws is reported.
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin == null ? null : plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            print("[SEVERE] Exception while executing /" + commandLine + ": " + e);
        }
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, key -> new World());
    }

    public void print(String line) {
        transcript.add(line);
        System.out.println(line);
    }

    /** Every line printed so far: console output, log records and messages to players. */
    public List<String> transcript() {
        return transcript;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken at the time of the call; Bukkit's getOnlinePlayers returns a view
        // that follows players joining and leaving.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }
}
