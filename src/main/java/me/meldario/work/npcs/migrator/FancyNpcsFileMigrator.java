/*
 * Reads FancyNpcs's npcs.yml directly from disk, so the FancyNpcs plugin need not be running. Each
 * key under the npcs section becomes one NPC saved to this plugin's database, with its world,
 * location, type, skin and turn-to-player flag taken from the YAML. Its click actions are then
 * saved from the actions section, sorted by numeric order key. Persistent NPCs are reloaded once
 * if any NPC was saved.
 */
package me.meldario.work.npcs.migrator;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import me.meldario.work.npcs.NPCS;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

// Migrate FancyNpcs saved data. 
public class FancyNpcsFileMigrator extends Migrator {

    public FancyNpcsFileMigrator() {
        // The registry stores this migrator under this name, lower-cased.
        super("fancynpcs-file");
    }

    @Override
    public MigrationResult migrate(NPCS plugin) {
        // The file is looked for in the directory that contains this plugin's data folder, under
        // FancyNpcs/npcs.yml.
        File npcsFile = new File(plugin.getDataFolder().getParentFile(), "FancyNpcs/npcs.yml");
        if (!npcsFile.exists()) {
            return MigrationResult.sourceUnavailable("FancyNpcs/npcs.yml file could not be found!");
        }

        // Bukkit's loadConfiguration logs a read or parse error and returns an empty
        // configuration, which then has no npcs section and reports nothing to migrate.
        YamlConfiguration npcConfig = YamlConfiguration.loadConfiguration(npcsFile);
        if (!npcConfig.isConfigurationSection("npcs")) {
            return MigrationResult.nothingToMigrate("No FancyNpcs NPCs found in npcs.yml.");
        }

        // The first loaded world is the fallback for entries whose world is missing or not loaded;
        // it is null only when no world is loaded.
        World defaultWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        int count = 0;
        int failed = 0;

        // getKeys(false) gives only the direct children of npcs, each one NPC id.
        for (String id : npcConfig.getConfigurationSection("npcs").getKeys(false)) {
            String base = "npcs." + id;

            // The name defaults to the id key and the type defaults to PLAYER when absent.
            String name = npcConfig.getString(base + ".name", id);
            String entityTypeRaw = npcConfig.getString(base + ".type", "PLAYER");

            World world = null;
            String worldName = npcConfig.getString(base + ".location.world");
            if (worldName != null) {
                world = Bukkit.getWorld(worldName);
            }
            // The named world is used if it is loaded, otherwise the default world; with neither,
            // the NPC is logged and skipped without counting as failed.
            if (world == null) {
                world = defaultWorld;
            }
            if (world == null) {
                plugin.getLogger().warning("Skipping FancyNpcs NPC '" + name + "': Could not resolve a valid world.");
                continue;
            }

            // Missing coordinates, yaw and pitch all read as 0.
            double x = npcConfig.getDouble(base + ".location.x");
            double y = npcConfig.getDouble(base + ".location.y");
            double z = npcConfig.getDouble(base + ".location.z");
            float yaw = (float) npcConfig.getDouble(base + ".location.yaw", 0);
            float pitch = (float) npcConfig.getDouble(base + ".location.pitch", 0);
            Location loc = new Location(world, x, y, z, yaw, pitch);

            String entityType = "MANNEQUIN";
            // PLAYER in any case becomes MANNEQUIN; any other type is upper-cased as it stands,
            // for example "zombie" becomes "ZOMBIE".
            if (entityTypeRaw != null && !entityTypeRaw.equalsIgnoreCase("PLAYER")) {
                entityType = entityTypeRaw.toUpperCase();
            }

            String cleanName = NPCS.sanitizeName(name);
            // Unlike Citizens, the skin falls back to the sanitized name, both when the identifier
            // is absent and when it is blank.
            String skin = npcConfig.getString(base + ".skin.identifier", cleanName);
            if (skin == null || skin.isBlank()) {
                skin = cleanName;
            }
            boolean lookAtMe = npcConfig.getBoolean(base + ".turnToPlayer", false);
            
            boolean gravity = true;
            boolean immovable = true;

            try {
                // No UUID is passed, and gravity and immovable are fixed at true.
                plugin.getDatabaseManager().saveNPCData(cleanName, null, loc, skin, null, null, null, true, gravity, immovable, lookAtMe, entityType);
                // Actions are written inside the same try, so an exception while saving them
                // counts the NPC as failed after its record was written.
                migrateActions(plugin, npcConfig, base, cleanName);
                count++;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save migrated NPC '" + cleanName + "' to database!", e);
                failed++;
            }
        }

        if (count > 0) {
            plugin.loadPersistentNPCs();
        }
        // Any saved NPC gives SUCCESS; FAILED is returned only when none saved and at least one
        // threw.
        if (count == 0) {
            if (failed > 0) return MigrationResult.failed("Failed to migrate " + failed + " FancyNpcs NPCs from npcs.yml! See the console for errors.");
            return MigrationResult.nothingToMigrate("No FancyNpcs NPCs found in npcs.yml.");
        }
        return MigrationResult.success(count, "Successfully migrated " + count + " FancyNpcs NPCs from npcs.yml!");
    }

    /**
     * Commands and messages have separate indexes that keep counting across all triggers, so two
     * right-click commands followed by one left-click command get indexes 0, 1 and 2.
     */
    private static void migrateActions(NPCS plugin, YamlConfiguration npcConfig, String base, String cleanName) {
        ConfigurationSection actionsSection = npcConfig.getConfigurationSection(base + ".actions");
        if (actionsSection == null) return;

        int commandIndex = 0;
        int messageIndex = 0;

        for (String triggerKey : actionsSection.getKeys(false)) {
            String mappedTrigger = mapTrigger(triggerKey);
            // Trigger keys other than right, left and any click are skipped along with all their
            // actions.
            if (mappedTrigger == null) continue;

            ConfigurationSection triggerSection = actionsSection.getConfigurationSection(triggerKey);
            if (triggerSection == null) continue;

            List<String> orders = new ArrayList<>(triggerSection.getKeys(false));
            // Order keys sort numerically, for example "10", "2" and "x" sort as 2, 10, x, because
            // non-numeric keys sort last.
            orders.sort(Comparator.comparingInt(FancyNpcsFileMigrator::parseOrder));

            for (String order : orders) {
                String actionName = triggerSection.getString(order + ".action");
                String value = triggerSection.getString(order + ".value");

                // Entries missing an action name or with a blank value are skipped without using
                // an index.
                if (actionName == null || value == null || value.isBlank()) {
                    continue;
                }

                if (value.startsWith("/")) {
                    value = value.substring(1);
                }

                switch (actionName) {
                    case "player_command":
                    // player_command_as_op is stored exactly like player_command, with the
                    // "[player] " prefix and nothing marking the op variant.
                    case "player_command_as_op":
                        plugin.getDatabaseManager().addNPCAction(cleanName, "command", mappedTrigger, "[player] " + value, commandIndex++);
                        break;
                    case "console_command":
                        plugin.getDatabaseManager().addNPCAction(cleanName, "command", mappedTrigger, "[console] " + value, commandIndex++);
                        break;
                    case "message":
                        plugin.getDatabaseManager().addNPCAction(cleanName, "message", mappedTrigger, value, messageIndex++);
                        break;
                    default:
                        // Unsupported actions are only logged and use no index.
                        plugin.getLogger().warning("Skipping unsupported FancyNpcs action '" + actionName + "' on NPC '" + cleanName + "'.");
                        break;
                }
            }
        }
    }

    private static String mapTrigger(String triggerKey) {
        // Matching ignores case, and ANY_CLICK maps to this plugin's CLICK.
        return switch (triggerKey.toUpperCase(Locale.ROOT)) {
            case "RIGHT_CLICK" -> "RIGHT_CLICK";
            case "LEFT_CLICK" -> "LEFT_CLICK";
            case "ANY_CLICK" -> "CLICK";
            default -> null;
        };
    }

    private static int parseOrder(String order) {
        try {
            return Integer.parseInt(order);
        } catch (NumberFormatException ignored) {
            // Non-numeric order keys get the largest int so they sort after every numeric key.
            return Integer.MAX_VALUE;
        }
    }
}
