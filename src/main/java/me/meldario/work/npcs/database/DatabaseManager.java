/*
 * Keeps NPC definitions in one SQLite table, with one row per NPC keyed by its unique name.
 * initialize must run before anything else: until it opens the connection, each method returns
 * early with nothing, null or an empty list. Every public method is synchronized on this instance,
 * so they take turns on the single shared connection. The command and message lists are stored as
 * one text column each. getNPCActions decodes that column; addNPCAction, removeNPCAction and
 * reindexNPCActions decode it, change the list and write it back through saveActions. SQL errors
 * are logged and not rethrown.
 */
package me.meldario.work.npcs.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import me.meldario.work.npcs.NPCS;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class DatabaseManager {
    private final NPCS plugin;
    private Connection connection;


    /**
     * id is the index of the segment the entry was decoded from, counting skipped empty segments,
     * so it can differ from the entry's position in the returned list.
     */
    public record ActionEntry(int id, String actionType, String content) {}
    /**
     * Mirrors one table row; location is rebuilt from the stored world name, coordinates, yaw and
     * pitch.
     */
    public record NPCRecord(
            String name, UUID uuid, Location location, String skin, String action,
            String command, String message, boolean invulnerable,
            boolean gravity, boolean immovable, boolean lookAtMe, String entityType
    ) {}

    /**
     * Each encoded entry is actionType, NEW_DELIM, content, and entries are joined by NEW_SPLIT,
     * e.g. CLICK~~DELIM~~hello~~SPLIT~~RIGHT_CLICK~~DELIM~~bye.
     */
    private static final String NEW_SPLIT = "~~SPLIT~~";
    private static final String NEW_DELIM = "~~DELIM~~";

    public DatabaseManager(NPCS plugin) {
        this.plugin = plugin;
    }

    /**
     * If any step fails, connection stays null and every other method does nothing, so NPC data is
     * neither loaded nor saved.
     */
    public synchronized void initialize() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "npcs.db");
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // Registers the SQLite JDBC driver; if the driver is not on the classpath, the
            // ClassNotFoundException goes to the catch below.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS npcs (
                        name TEXT PRIMARY KEY,
                        uuid TEXT,
                        world TEXT,
                        x REAL,
                        y REAL,
                        z REAL,
                        yaw REAL,
                        pitch REAL,
                        skin TEXT,
                        action TEXT,
                        command TEXT,
                        message TEXT,
                        invulnerable INTEGER,
                        gravity INTEGER,
                        immovable INTEGER,
                        look_at_me INTEGER DEFAULT 0,
                        entity_type TEXT DEFAULT 'MANNEQUIN'
                    );
                """);
                // These ALTERs add columns to tables created before the columns existed; where a
                // column is already there, SQLite rejects the duplicate, and that error is
                // ignored.
                try { stmt.executeUpdate("ALTER TABLE npcs ADD COLUMN look_at_me INTEGER DEFAULT 0;"); } catch (SQLException ignored) {}
                try { stmt.executeUpdate("ALTER TABLE npcs ADD COLUMN entity_type TEXT DEFAULT 'MANNEQUIN';"); } catch (SQLException ignored) {}
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize SQLite database: " + e.getMessage());
        }
    }

    /**
     * A name with no row updates zero rows and reports nothing.
     */
    public synchronized void updateNPCUuid(String name, UUID uuid) {
        if (connection == null) return;
        String sql = "UPDATE npcs SET uuid = ? WHERE name = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, uuid != null ? uuid.toString() : null);
            pstmt.setString(2, name);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update NPC uuid for '" + name + "': " + e.getMessage());
        }
    }

    /**
     * Because name is the primary key, renaming onto an existing name breaks the uniqueness
     * constraint, and that error is only logged.
     */
    public synchronized void renameNPC(String oldName, String newName) {
        if (connection == null) return;
        String sql = "UPDATE npcs SET name = ? WHERE name = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, newName);
            pstmt.setString(2, oldName);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to rename NPC in database: " + e.getMessage());
        }
    }

    /**
     * Rereads the row on every call; "command" in any case selects the command column, and any
     * other type selects message.
     */
    public synchronized List<ActionEntry> getNPCActions(String npcName, String type) {
        NPCRecord rec = getNPCData(npcName);
        List<ActionEntry> list = new ArrayList<>();
        if (rec == null) return list;
        String data = type.equalsIgnoreCase("command") ? rec.command() : rec.message();
        if (data == null || data.isBlank()) return list;

        // The newer markers are the default, but if the stored text holds the older "<SPLIT>" or
        // "<|>" markers, each is used on its own, e.g. "CLICK<|>hi<SPLIT>yo" gives (0, CLICK, hi)
        // and (1, the row's action or CLICK, yo).
        String splitRegex = Pattern.quote(NEW_SPLIT);
        String delimRegex = Pattern.quote(NEW_DELIM);
        if (data.contains("<SPLIT>")) splitRegex = Pattern.quote("<SPLIT>");
        if (data.contains("<|>")) delimRegex = Pattern.quote("<|>");

        String[] parts = data.split(splitRegex);
        for (int i = 0; i < parts.length; i++) {
            // Empty segments are skipped but still use up an index, so "a~~SPLIT~~~~SPLIT~~b"
            // yields ids 0 and 2.
            if (parts[i].isEmpty()) continue;
            // With a limit of 2, only the first delimiter splits, so content can itself contain
            // the delimiter text.
            String[] split = parts[i].split(delimRegex, 2);
            if (split.length == 2) {
                // Every "|>" is removed from both the type and the content.
                list.add(new ActionEntry(i, split[0].replace("|>", ""), split[1].replace("|>", "")));
            } else if (split.length == 1) {
                // A segment without a delimiter has no type of its own and takes the row's action
                // column, or CLICK if that is null.
                list.add(new ActionEntry(i, rec.action() != null ? rec.action() : "CLICK", split[0].replace("|>", "")));
            }
        }
        return list;
    }

    /**
     * The new entry is always appended, since saveActions writes entries in list order and ignores
     * ids. If no row has this name, the list starts empty and the UPDATE changes nothing.
     */
    public synchronized void addNPCAction(String npcName, String type, String actionType, String content, int index) {
        List<ActionEntry> actions = getNPCActions(npcName, type);
        actions.add(new ActionEntry(index, actionType, content));
        saveActions(npcName, type, actions);
    }

    /**
     * index is a position in the decoded list, not an entry id; out-of-range positions return
     * false and leave the row unchanged.
     */
    public synchronized boolean removeNPCAction(String npcName, String type, int index) {
        List<ActionEntry> actions = getNPCActions(npcName, type);
        if (index < 0 || index >= actions.size()) return false;
        actions.remove(index);
        saveActions(npcName, type, actions);
        return true;
    }

    /**
     * Decoding and saving again rewrites the column with the newer markers and without empty
     * segments, so the next read numbers the entries 0 to n-1 without gaps.
     */
    public synchronized void reindexNPCActions(String npcName, String type) {
        List<ActionEntry> actions = getNPCActions(npcName, type);
        saveActions(npcName, type, actions);
    }

    /**
     * Left unsynchronized because it is only reached from synchronized methods that already hold
     * the lock. An empty list stores an empty string, which getNPCActions reads back as no
     * actions.
     */
    private void saveActions(String npcName, String type, List<ActionEntry> actions) {
        if (connection == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < actions.size(); i++) {
            ActionEntry a = actions.get(i);
            sb.append(a.actionType()).append(NEW_DELIM).append(a.content());
            if (i < actions.size() - 1) sb.append(NEW_SPLIT);
        }
        // The type is mapped to a column the same way as in getNPCActions, so a type read from one
        // column is written back to that same column.
        String sql = type.equalsIgnoreCase("command") ? "UPDATE npcs SET command = ? WHERE name = ?;" : "UPDATE npcs SET message = ? WHERE name = ?;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, sb.toString());
            ps.setString(2, npcName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save actions: " + e.getMessage());
        }
    }

    /**
     * An upsert: a new name inserts a row, and an existing name has every other column
     * overwritten, including command and message.
     */
    public synchronized void saveNPCData(String name, UUID uuid, Location loc, String skin, String action, String command, String message,
                                         boolean invulnerable, boolean gravity, boolean immovable, boolean lookAtMe, String entityType) {
        if (connection == null) return;
        String sql = """
            INSERT INTO npcs (name, uuid, world, x, y, z, yaw, pitch, skin, action, command, message, invulnerable, gravity, immovable, look_at_me, entity_type)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(name) DO UPDATE SET
                uuid=excluded.uuid,
                world=excluded.world,
                x=excluded.x,
                y=excluded.y,
                z=excluded.z,
                yaw=excluded.yaw,
                pitch=excluded.pitch,
                skin=excluded.skin,
                action=excluded.action,
                command=excluded.command,
                message=excluded.message,
                invulnerable=excluded.invulnerable,
                gravity=excluded.gravity,
                immovable=excluded.immovable,
                look_at_me=excluded.look_at_me,
                entity_type=excluded.entity_type;
        """;
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setString(2, uuid != null ? uuid.toString() : null);
            // A missing location stores world "world" with zero coordinates, yaw and pitch.
            pstmt.setString(3, loc != null && loc.getWorld() != null ? loc.getWorld().getName() : "world");
            pstmt.setDouble(4, loc != null ? loc.getX() : 0);
            pstmt.setDouble(5, loc != null ? loc.getY() : 0);
            pstmt.setDouble(6, loc != null ? loc.getZ() : 0);
            pstmt.setFloat(7, loc != null ? loc.getYaw() : 0.0f);
            pstmt.setFloat(8, loc != null ? loc.getPitch() : 0.0f);
            pstmt.setString(9, skin);
            pstmt.setString(10, action);
            pstmt.setString(11, command);
            pstmt.setString(12, message);
            pstmt.setInt(13, invulnerable ? 1 : 0);
            pstmt.setInt(14, gravity ? 1 : 0);
            pstmt.setInt(15, immovable ? 1 : 0);
            pstmt.setInt(16, lookAtMe ? 1 : 0);
            // The fallback matches the column default, so a null type reads back as MANNEQUIN.
            pstmt.setString(17, entityType != null ? entityType : "MANNEQUIN");
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save NPC '" + name + "' data: " + e.getMessage());
        }
    }

    /**
     * Returns an empty map if there is no connection. If the query fails partway, the records read
     * so far are still returned.
     */
    public synchronized HashMap<String, NPCRecord> loadAllNPCs() {
        HashMap<String, NPCRecord> records = new HashMap<>();
        if (connection == null) return records;
        String sql = "SELECT * FROM npcs;";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("name");
                String uuidStr = rs.getString("uuid");
                UUID uuid = uuidStr != null ? UUID.fromString(uuidStr) : null;
                String worldName = rs.getString("world");
                // If the stored world is not loaded, the first loaded world is used. If no world
                // is loaded, the Location keeps a null world.
                World world = Bukkit.getWorld(worldName);
                if (world == null && !Bukkit.getWorlds().isEmpty()) {
                    world = Bukkit.getWorlds().get(0);
                }
                Location loc = new Location(world, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                        rs.getFloat("yaw"), rs.getFloat("pitch"));

                String entType = null;
                // A missing entity_type is read as MANNEQUIN through the fallback below.
                try { entType = rs.getString("entity_type"); } catch (SQLException ignored) {}

                records.put(name, new NPCRecord(
                        name, uuid, loc, rs.getString("skin"), rs.getString("action"),
                        rs.getString("command"), rs.getString("message"),
                        rs.getInt("invulnerable") == 1, rs.getInt("gravity") == 1, rs.getInt("immovable") == 1, rs.getInt("look_at_me") == 1, entType != null ? entType : "MANNEQUIN"
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load NPCs from database: " + e.getMessage());
        }
        return records;
    }

    /**
     * Returns null when there is no connection, no row matches or the query fails. The decoding
     * matches loadAllNPCs, including the world and entity type fallbacks.
     */
    public synchronized NPCRecord getNPCData(String name) {
        if (connection == null) return null;
        String sql = "SELECT * FROM npcs WHERE name = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    UUID uuid = uuidStr != null ? UUID.fromString(uuidStr) : null;
                    String worldName = rs.getString("world");
                    World world = Bukkit.getWorld(worldName);
                    if (world == null && !Bukkit.getWorlds().isEmpty()) {
                        world = Bukkit.getWorlds().get(0);
                    }
                    Location loc = new Location(world, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                            rs.getFloat("yaw"), rs.getFloat("pitch"));

                    String entType = null;
                    try { entType = rs.getString("entity_type"); } catch (SQLException ignored) {}

                    return new NPCRecord(
                            name, uuid, loc, rs.getString("skin"), rs.getString("action"),
                            rs.getString("command"), rs.getString("message"),
                            rs.getInt("invulnerable") == 1, rs.getInt("gravity") == 1, rs.getInt("immovable") == 1, rs.getInt("look_at_me") == 1, entType != null ? entType : "MANNEQUIN"
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to query NPC '" + name + "': " + e.getMessage());
        }
        return null;
    }

    /**
     * Deleting a name with no row changes nothing.
     */
    public synchronized void deleteNPCData(String name) {
        if (connection == null) return;
        String sql = "DELETE FROM npcs WHERE name = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete NPC '" + name + "': " + e.getMessage());
        }
    }

    /**
     * Errors while closing are ignored.
     */
    public synchronized void close() {
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }
}
