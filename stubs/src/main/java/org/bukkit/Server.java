// Stand-in for the Paper API (not on Maven Central): the server itself — its folder, world, players, plugins, ticks, commands and output.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    /**
     * Only one world, named world, exists here; a default Paper server also creates its nether and
     * end worlds.
     */
    private final List<World> worlds = List.of(new World("world"));
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PlayerProfile> userCache = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger;

    /** Starts a server in the folder (kept between runs), printing every line it shows through out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.logger = createLogger("Server");
        Bukkit.setServer(this);
        try {
            File bStats = new File(getPluginsFolder(), "bStats/config.yml");
            if (!bStats.exists()) {
                // bStats' own switch: off, so nothing leaves this machine
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
            File cache = new File(folder, "usercache.txt");
            if (cache.exists()) {
                for (String line : Files.readAllLines(cache.toPath())) {
                    String[] parts = line.split(" ");
                    userCache.put(parts[0].toLowerCase(), new PlayerProfile(parts[0], UUID.fromString(parts[1])));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getName() { return "Paper"; }
    public String getVersion() { return "stand-in (MC: 1.21)"; }
    /**
     * This is always false here, while Paper reports the online-mode setting from
     * server.properties.
     */
    public boolean getOnlineMode() { return false; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return worlds; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    /**
     * The lookup is case-sensitive here, unlike Bukkit's getPlayerExact, which ignores case.
     */
    public Player getPlayerExact(String name) { return players.get(name); }
    public PlayerProfile createProfile(String name) { return new PlayerProfile(name, null); }
    public Map<String, PlayerProfile> getUserCache() { return userCache; }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** The named player, who joins at the world's spawn the first time. */
    public Player join(String name) {
        return players.computeIfAbsent(name, n -> {
            Player player = new Player(n);
            player.teleportAsync(worlds.get(0).getSpawnLocation());
            worlds.get(0).entities.add(player);
            userCache.put(n.toLowerCase(), player.getPlayerProfile());
            try {
                Files.writeString(new File(folder, "usercache.txt").toPath(), String.join("\n", userCache.values().stream()
                        .map(p -> p.getName() + " " + p.getId()).toList()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            print(n + " joined the game");
            return player;
        });
    }

    /** Loads a plugin as a server does: reads its plugin.yml, creates the main class, then onLoad, onEnable and its commands. */
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = PluginDescriptionFile.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        enablePlugin(plugin, description);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description);
        logger.info("Loading " + description.getName() + " v" + description.getVersion());
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        Commands registrar = (node, help, aliases) -> {
            dispatcher.register(node.getName(), node);
            aliases.forEach(alias -> dispatcher.register(alias, node));
        };
        plugin.getLifecycleManager().callEvent(LifecycleEvents.COMMANDS, () -> registrar);
    }

    public void tick() {
        // Each tick here only runs the scheduler's due tasks; no entities, chunks or players are
        // ticked as on Paper.
        scheduler.tick((message, error) -> logger.log(Level.SEVERE, message, error));
    }

    public void stop() {
        // This only disables the plugins; Paper's shutdown also saves the worlds and disconnects
        // players.
        pluginManager.disablePlugins();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print(sender.getName() + " issued server command: /" + commandLine);
        try {
            dispatcher.execute(commandLine, () -> sender);
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return false;
    }

    /** The completions a client would be offered for the line typed so far. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        return dispatcher.getCompletionSuggestions(partialLine, () -> sender);
    }

    public void print(String line) {
        out.accept(line);
    }

    public Logger createLogger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(trace));
                print("[" + name + "] " + level + record.getMessage() + (trace.getBuffer().isEmpty() ? "" : "\n" + trace.toString().stripTrailing()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }
}
