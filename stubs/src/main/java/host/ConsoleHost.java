// Stand-in for a Paper server's console: starts the server in ./server, loads the plugin jar given as argument, ticks 20 times a second
// and each tick runs the due tasks, then one line from standard input (see the README for what a line may say).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class ConsoleHost {
    private static final String END = "stop";
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\w+): /?(.+)");
    private static final Pattern TELEPORT = Pattern.compile("(\\w+) tp (\\S+) (\\S+) (\\S+)");
    private static final Pattern CLICK = Pattern.compile("(\\w+) (rightclicks|leftclicks) (.+)");
    private static final Pattern TAB = Pattern.compile("(\\w+) tab /?(.*)");

    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("server"), System.out::println);
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleHost.class.getClassLoader());
        server.loadPlugin(loader.findResource("plugin.yml"), loader);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        for (int tick = 1; ; tick++) {
            long next = System.currentTimeMillis() + 50;
            server.tick();
            // the first second finishes the start, then commands are read
            String line = tick > 20 ? lines.poll() : null;
            if (END.equals(line == null ? null : line.trim())) break;
            if (line != null && !line.isBlank()) handle(server, line);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        server.tick();
        server.stop();
        System.exit(0);
    }

    private static void handle(Server server, String rawLine) {
        Matcher m = TAB.matcher(rawLine.stripLeading());
        String line = rawLine.trim();
        if (m.matches()) {
            server.print("[" + m.group(1) + "] Suggestions: " + String.join(", ", server.tabComplete(player(server, m.group(1)), m.group(2))));
        } else if (line.equals("entities")) {
            server.getWorlds().forEach(world -> world.getEntities().forEach(e -> server.print(describe(e))));
        } else if ((m = TELEPORT.matcher(line)).matches()) {
            Player player = player(server, m.group(1));
            Location at = player.getLocation();
            player.teleportAsync(new Location(at.getWorld(), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)),
                    Double.parseDouble(m.group(4)), at.getYaw(), at.getPitch()));
        } else if ((m = CLICK.matcher(line)).matches()) {
            Player player = player(server, m.group(1));
            String targetName = m.group(3);
            Entity target = player.getWorld().getEntities().stream().filter(e -> targetName.equalsIgnoreCase(name(e))).findFirst().orElse(null);
            if (target == null) {
                server.print("No entity named " + targetName);
            } else if (m.group(2).equals("rightclicks")) {
                rightClick(player, target);
            } else {
                leftClick(player, target);
            }
        } else if ((m = PLAYER_COMMAND.matcher(line)).matches()) {
            player(server, m.group(1)).performCommand(m.group(2));
        } else {
            server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        }
    }

    /** The player by name, an operator, who joins at the world's spawn the first time he is named. */
    public static Player player(Server server, String name) {
        Player player = server.join(name);
        // Every player named here is made an operator, so permission checks pass. A real server
        // grants operator status only through its ops list.
        player.setOp(true);
        return player;
    }

    /** A main-hand right-click: the click at a point on the entity, then the interaction with it. */
    public static void rightClick(Player player, Entity target) {
        PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(player, target, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(at);
        PlayerInteractEntityEvent interact = new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(interact);
        Bukkit.getServer().print(player.getName() + " right-clicked " + name(target) + (interact.isCancelled() ? " (interaction cancelled)" : ""));
    }

    /** A main-hand hit: unless a handler cancels it, it kills a living entity. */
    public static void leftClick(Player player, Entity target) {
        // A real hit deals the attack's damage and kills only when health runs out. Here any
        // uncancelled hit on a living target fires a death event and removes it at once.
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(player, target);
        Bukkit.getPluginManager().callEvent(hit);
        Bukkit.getServer().print(player.getName() + " hit " + name(target) + (hit.isCancelled() ? " (damage cancelled)" : ""));
        if (!hit.isCancelled() && target instanceof LivingEntity living) {
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(living));
            living.remove();
            Bukkit.getServer().print(name(target) + " died");
        }
    }

    private static String name(Entity entity) {
        Component name = entity.customName();
        return name != null ? PlainTextComponentSerializer.plainText().serialize(name) : entity instanceof Player p ? p.getName() : "";
    }

    private static String describe(Entity e) {
        String state = e instanceof Mannequin m ? "immovable=" + m.isImmovable() + " profile=" + (m.getProfile() == null ? "-" : m.getProfile().name())
                : e instanceof LivingEntity l ? "ai=" + l.hasAI() : "";
        return e.getType() + " '" + name(e) + "' at " + e.getLocation() + " invulnerable=" + e.isInvulnerable() + " gravity=" + e.hasGravity() + " " + state;
    }
}
