/*
 * Base for the plugin's tests: each test gets a new server on an empty folder with the plugin
 * loaded and one joined player, steve, and the server is stopped once the test ends. Every printed
 * line lands in output, so helpers can slice out just what one step printed after running the
 * ticks that step needs. row reads npcs.db directly, so tests can check what was stored without
 * going through the plugin.
 */
package me.meldario.work.npcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs NPCS on the stand-in server as a server would: loaded from its plugin.yml, driven tick by tick. */
abstract class ServerTest {
    /**
     * JUnit gives each test a new empty folder; restart keeps the same one, so the database
     * survives it.
     */
    @TempDir
    File folder;
    /**
     * A thread-safe list, so lines may be added from any thread while a test reads it.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    Server server;
    NPCS plugin;
    Player steve;

    @BeforeEach
    void start() throws Exception {
        // Every line the server prints is appended to output.
        server = new Server(folder, output::add);
        ClassLoader loader = NPCS.class.getClassLoader();
        plugin = (NPCS) server.loadPlugin(loader.getResource("plugin.yml"), loader);
        // Two ticks run before the player joins.
        tick(2);
        steve = player("Steve");
    }

    @AfterEach
    void stop() {
        // One tick runs before the stop so work scheduled by the last step still runs.
        tick(1);
        server.stop();
    }

    void restart() throws Exception {
        // A new server and plugin on the same folder, so stored rows remain, and steve becomes the
        // new server's player.
        stop();
        start();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    Player player(String name) {
        return ConsoleHost.player(server, name);
    }

    /** Runs the command and the ticks its scheduled work takes; returns the lines printed meanwhile. */
    String run(CommandSender sender, String command) {
        int from = output.size();
        server.dispatchCommand(sender, command);
        // Three ticks let work the command scheduled run before the output is read.
        tick(3);
        return String.join("\n", output.subList(from, output.size()));
    }

    String steve(String command) {
        return run(steve, command);
    }

    String console(String command) {
        return run(server.getConsoleSender(), command);
    }

    Entity entity(String name) {
        // The plugin's live entity under that name, or null when there is none.
        return plugin.getEntities().get(name);
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 rounds of a 10 ms sleep and one tick, about three seconds plus tick
        // time, then fails through the final assertion if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            tick(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The npcs.db row of that NPC, by column name; null if there is none. */
    Map<String, Object> row(String name) throws SQLException {
        // A new SQLite connection on each call, at plugins/NPCS/npcs.db under the test folder, so
        // the row shows what has been written so far.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/NPCS/npcs.db"));
             PreparedStatement query = db.prepareStatement("SELECT * FROM npcs WHERE name = ?")) {
            query.setString(1, name);
            // The ResultSet closes along with its statement.
            ResultSet rs = query.executeQuery();
            if (!rs.next()) return null;
            Map<String, Object> row = new HashMap<>();
            // JDBC numbers columns from 1; values come back as the driver returns them, so the
            // flags read as the integers 0 and 1.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
            }
            return row;
        }
    }
}
