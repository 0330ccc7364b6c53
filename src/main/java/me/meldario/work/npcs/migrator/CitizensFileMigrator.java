/*
 * Imports NPCs from another NPC plugin's saves.yml into this plugin's database. Entries are first
 * gathered into one list of sections with labels, whether the file stores them as a list of maps
 * or as a keyed section. Each entry is then turned into a location, entity type, skin, behaviour
 * flags and click commands, and saved. The plugin reloads its NPCs if at least one was saved. The
 * outcome is reported as a MigrationResult: missing file, nothing to migrate, all failed, or a
 * success count.
 */
package me.meldario.work.npcs.migrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.meldario.work.npcs.NPCS;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class CitizensFileMigrator extends Migrator {

    public CitizensFileMigrator() {
        super("citizens-file");
    }

    @Override
    public MigrationResult migrate(NPCS plugin) {
        // Resolved against the parent of this plugin's data folder, so the file sits in a sibling
        // plugin folder.
        File savesFile = new File(plugin.getDataFolder().getParentFile(), "Citizens/saves.yml");
        if (!savesFile.exists()) {
            return MigrationResult.sourceUnavailable("Citizens/saves.yml file could not be found!");
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(savesFile);
        // Fallback for entries whose world cannot be resolved; null when no worlds are loaded.
        World defaultWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);

        List<ConfigurationSection> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // List storage: each map is wrapped in a throwaway section so both formats are read alike,
        // labelled by its index.
        List<Map<?, ?>> listForm = config.getMapList("npc");
        if (listForm != null && !listForm.isEmpty()) {
            for (int i = 0; i < listForm.size(); i++) {
                ConfigurationSection wrapped = new YamlConfiguration().createSection("entry", listForm.get(i));
                entries.add(wrapped);
                labels.add(String.valueOf(i));
            }
        } else {
            // Section names are tried as npc, npcs, then npc-registry; only child sections become
            // entries, labelled by their key.
            ConfigurationSection npcSection = config.getConfigurationSection("npc");
            if (npcSection == null) npcSection = config.getConfigurationSection("npcs");
            if (npcSection == null) npcSection = config.getConfigurationSection("npc-registry");

            if (npcSection != null) {
                for (String id : npcSection.getKeys(false)) {
                    ConfigurationSection section = npcSection.getConfigurationSection(id);
                    if (section != null) {
                        entries.add(section);
                        labels.add(id);
                    }
                }
            }
        }

        if (entries.isEmpty()) {
            return MigrationResult.nothingToMigrate("No NPCs found in Citizens saves.yml (checked both the list and map storage formats)!");
        }

        int count = 0;
        int failed = 0;

        for (int i = 0; i < entries.size(); i++) {
            ConfigurationSection section = entries.get(i);
            String label = labels.get(i);

            // Unnamed entries take a name from the label, e.g. Migrated_NPC_3 for the fourth list
            // entry.
            String name = section.getString("name", "Migrated_NPC_" + label);
            ConfigurationSection traits = section.getConfigurationSection("traits");
            // A location under traits wins over a top-level location section.
            ConfigurationSection locSection = traits != null ? traits.getConfigurationSection("location") : null;
            if (locSection == null) locSection = section.getConfigurationSection("location");

            if (locSection == null) {
                plugin.getLogger().warning("Skipping Citizens NPC " + label + " (" + name + "): Missing 'location' section.");
                continue;
            }

            // Default and PLAYER both give MANNEQUIN; any other type is upper-cased as given, e.g.
            // zombie becomes ZOMBIE.
            String entityType = "MANNEQUIN";
            if (traits != null) {
                String type = traits.getString("type");
                if (type != null && !type.isBlank()) {
                    if (type.equalsIgnoreCase("PLAYER")) {
                        entityType = "MANNEQUIN";
                    } else {
                        entityType = type.toUpperCase();
                    }
                }
            }

            // World lookup goes by name, then by world UUID (a malformed UUID is ignored), then
            // the default world.
            World world = null;
            if (locSection.contains("world")) {
                world = Bukkit.getWorld(locSection.getString("world"));
            }
            if (world == null && locSection.contains("worldid")) {
                try {
                    UUID worldUuid = UUID.fromString(locSection.getString("worldid"));
                    world = Bukkit.getWorld(worldUuid);
                } catch (IllegalArgumentException ignored) {}
            }
            if (world == null) {
                world = defaultWorld;
            }

            if (world == null) {
                plugin.getLogger().warning("Skipping Citizens NPC " + label + " (" + name + "): Could not resolve a valid world.");
                continue;
            }

            // Missing coordinates read as 0, and yaw and pitch default to 0.
            double x = locSection.getDouble("x");
            double y = locSection.getDouble("y");
            double z = locSection.getDouble("z");
            float yaw = (float) locSection.getDouble("yaw", 0.0);
            float pitch = (float) locSection.getDouble("pitch", 0.0);
            Location loc = new Location(world, x, y, z, yaw, pitch);

            // The sanitized name is the key used for both the NPC record and its actions.
            String cleanName = NPCS.sanitizeName(name);

            String skin = resolveSkin(section, traits, cleanName);

            boolean lookAtMe = false;
            boolean gravity = true;
            boolean immovable = true;
            List<ParsedCitizensCommand> commands = List.of();
            if (traits != null) {
                // Look-close is on when the trait exists, unless its enabled flag is false.
                lookAtMe = traits.contains("lookclose") && traits.getBoolean("lookclose.enabled", true);
                ConfigurationSection gravityTrait = traits.getConfigurationSection("gravity");
                if (gravityTrait != null) {
                    // Gravity reads enabled, then hasGravity, then gravity, and defaults to true
                    // when none is set.
                    gravity = gravityTrait.getBoolean("enabled", gravityTrait.getBoolean("hasGravity", gravityTrait.getBoolean("gravity", true)));
                }
                ConfigurationSection cmdTrait = traits.getConfigurationSection("commandtrait");
                if (cmdTrait != null) {
                    commands = parseCommandTrait(cmdTrait);
                }
            }

            try {
                plugin.getDatabaseManager().saveNPCData(
                        cleanName,
                        null,
                        loc,
                        skin,
                        null,
                        null,
                        null,
                        true,
                        gravity,
                        immovable,
                        lookAtMe,
                        entityType
                );

                // Each command's index is stored as its order value, keeping the source order.
                for (int c = 0; c < commands.size(); c++) {
                    ParsedCitizensCommand pc = commands.get(c);
                    plugin.getDatabaseManager().addNPCAction(
                            cleanName,
                            "command",
                            pc.actionType(),
                            pc.formatted(),
                            c
                    );
                }

                count++;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save migrated NPC '" + cleanName + "' to database!", e);
                failed++;
            }
        }

        if (count > 0) {
            plugin.loadPersistentNPCs();
        }

        // With none saved, any failure reports failure, else nothing to migrate; e.g. 2 saved and
        // 1 failed is still a success of 2.
        if (count == 0) {
            if (failed > 0) return MigrationResult.failed("Failed to migrate " + failed + " Citizens NPCs from saves.yml! See the console for errors.");
            return MigrationResult.nothingToMigrate("No Citizens NPCs found in saves.yml to migrate.");
        }
        return MigrationResult.success(count, "Successfully migrated " + count + " Citizens NPCs from saves.yml!");
    }

    /**
     * One click command: its action type (LEFT_CLICK, RIGHT_CLICK or CLICK) and the command text
     * prefixed with [player] or [console].
     */
    private record ParsedCitizensCommand(String actionType, String formatted) {}

    /**
     * Captures the string value of a "profileName" field in JSON text.
     */
    private static final Pattern PROFILE_NAME_PATTERN = Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Same two storage shapes as the NPC list: a non-empty list of maps is used on its own,
     * otherwise each child section under commands is read.
     */
    private static List<ParsedCitizensCommand> parseCommandTrait(ConfigurationSection cmdTrait) {
        List<ParsedCitizensCommand> result = new ArrayList<>();

        List<Map<?, ?>> listForm = cmdTrait.getMapList("commands");
        if (listForm != null && !listForm.isEmpty()) {
            for (Map<?, ?> raw : listForm) {
                ConfigurationSection entry = new YamlConfiguration().createSection("entry", raw);
                addParsedCommand(entry, result);
            }
            return result;
        }

        ConfigurationSection commandsSection = cmdTrait.getConfigurationSection("commands");
        if (commandsSection != null) {
            for (String key : commandsSection.getKeys(false)) {
                ConfigurationSection entry = commandsSection.getConfigurationSection(key);
                if (entry != null) {
                    addParsedCommand(entry, result);
                }
            }
        }

        return result;
    }

    private static void addParsedCommand(ConfigurationSection entry, List<ParsedCitizensCommand> out) {
        String rawCmd = entry.getString("command");
        if (rawCmd == null || rawCmd.isBlank()) return;
        // Only one leading slash is removed.
        if (rawCmd.startsWith("/")) rawCmd = rawCmd.substring(1);

        boolean isPlayer = entry.getBoolean("player", false);
        // Hand picks the action type: LEFT or SHIFT_LEFT gives LEFT_CLICK, BOTH gives CLICK,
        // anything else, including the RIGHT default, gives RIGHT_CLICK.
        String hand = entry.getString("hand", "RIGHT");

        String actionType = switch (hand.toUpperCase(Locale.ROOT)) {
            case "LEFT", "SHIFT_LEFT" -> "LEFT_CLICK";
            case "BOTH" -> "CLICK";
            default -> "RIGHT_CLICK";
        };

        // E.g. player false with "say hi" gives "[console] say hi"; the action listener reads this
        // prefix to choose who runs it.
        String formatted = (isPlayer ? "[player] " : "[console] ") + rawCmd;
        out.add(new ParsedCitizensCommand(actionType, formatted));
    }

    /**
     * Skin sources in order: the cached skin name in metadata, the profileName inside the Base64
     * textureRaw JSON, skinName then texture in the skin trait, and finally the sanitized NPC
     * name.
     */
    private static String resolveSkin(ConfigurationSection section, ConfigurationSection traits, String fallback) {
        ConfigurationSection metadata = section.getConfigurationSection("metadata");
        if (metadata != null) {
            String cachedName = metadata.getString("cached-skin-uuid-name");
            if (cachedName != null && !cachedName.isBlank()) {
                return cachedName;
            }
        }

        if (traits != null) {
            ConfigurationSection skinTrait = traits.getConfigurationSection("skintrait");
            if (skinTrait != null) {
                String textureRaw = skinTrait.getString("textureRaw");
                if (textureRaw != null && !textureRaw.isBlank()) {
                    try {
                        // Invalid Base64 throws IllegalArgumentException, which is ignored; that
                        // and a failed match both fall through to the direct fields.
                        String decoded = new String(Base64.getDecoder().decode(textureRaw), StandardCharsets.UTF_8);
                        Matcher m = PROFILE_NAME_PATTERN.matcher(decoded);
                        if (m.find()) {
                            return m.group(1);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                String direct = skinTrait.getString("skinName", skinTrait.getString("texture", null));
                if (direct != null && !direct.isBlank()) {
                    return direct;
                }
            }
        }

        return fallback;
    }
}
