/*
 * Copies the NPCs in the Citizens registry into this plugin's database and reloads the plugin's
 * persistent NPCs once at least one has been saved. For each NPC it works out a location, entity
 * type, skin, look-close and gravity flags, and a list of click commands. It saves the NPC record
 * under the sanitized name and then saves the commands in list order. Trait values that can differ
 * between Citizens builds are read by reflection, falling back to defaults when a method or field
 * is absent. The result tells saved NPCs, failed saves and a missing or empty source apart.
 */
package me.meldario.work.npcs.migrator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import me.meldario.work.npcs.NPCS;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.trait.MobType;
import net.citizensnpcs.trait.CommandTrait;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class CitizensMigrator extends Migrator {

    public CitizensMigrator() {
        // This name, lower-cased, is the key MigratorRegistry stores this migrator under.
        super("citizens");
    }

    @Override
    public MigrationResult migrate(NPCS plugin) {
        // Checking the plugin first means no Citizens API class is called when Citizens is not
        // loaded, and the database is left untouched.
        if (!Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            return MigrationResult.sourceUnavailable("Citizens plugin is not active.");
        }

        NPCRegistry registry = CitizensAPI.getNPCRegistry();
        // A null registry is reported as nothing to migrate rather than as an unavailable source.
        if (registry == null) {
            return MigrationResult.nothingToMigrate("No Citizens NPCs found to migrate.");
        }

        // count holds NPCs whose record and all command actions were saved; failed holds NPCs
        // whose save threw; together they pick the final status.
        int count = 0;
        int failed = 0;
        for (NPC citizensNpc : registry) {
            // Null registry entries are skipped and counted neither as migrated nor as failed.
            if (citizensNpc == null) continue;
            
            String name = citizensNpc.getName();
            Location loc = citizensNpc.getStoredLocation();
            
            // The stored location is used, not the live entity, and an NPC with no location or no
            // world is logged and skipped without counting as failed.
            if (loc == null || loc.getWorld() == null) {
                plugin.getLogger().warning("Skipping Citizens NPC ID " + citizensNpc.getId() + " (" + name + "): Location is null.");
                continue;
            }

            // The type comes from the spawned entity when getEntity returns one, otherwise from
            // the MobType trait's getType read by reflection, otherwise MANNEQUIN; a reflection
            // error or a null enum (whose toString throws) leaves MANNEQUIN.
            String entityType = "MANNEQUIN";
            if (citizensNpc.getEntity() != null) {
                entityType = citizensNpc.getEntity().getType().name();
            } else if (citizensNpc.getTraitNullable(MobType.class) != null) {
                try {
                    Object trait = citizensNpc.getTraitNullable(MobType.class);
                    Method getType = trait.getClass().getMethod("getType");
                    Object typeEnum = getType.invoke(trait);
                    entityType = typeEnum.toString();
                } catch (Exception ignored) {
                }
            }
            // Player types of any case, for example "player", are stored as MANNEQUIN, the same
            // mapping the FancyNpcs migrators use.
            if (entityType.equalsIgnoreCase("PLAYER")) entityType = "MANNEQUIN";

            // The skin defaults to the raw, unsanitized Citizens name and is replaced only by a
            // non-blank SkinTrait skin name.
            String skin = name;
            
            if (citizensNpc.hasTrait(SkinTrait.class)) {
                SkinTrait skinTrait = citizensNpc.getTraitNullable(SkinTrait.class);
                if (skinTrait != null && skinTrait.getSkinName() != null && !skinTrait.getSkinName().isBlank()) {
                    skin = skinTrait.getSkinName();
                }
            }

            // lookAtMe stays false unless a LookClose trait is present and enabled.
            boolean lookAtMe = false;
            if (citizensNpc.hasTrait(LookClose.class)) {
                LookClose lookClose = citizensNpc.getTraitNullable(LookClose.class);
                if (lookClose != null) {
                    lookAtMe = lookClose.isEnabled();
                }
            }

            // Gravity defaults to true and is read from the Gravity trait only when the NPC has
            // one.
            boolean gravity = true;
            if (citizensNpc.hasTrait(Gravity.class)) {
                Gravity gravityTrait = citizensNpc.getTraitNullable(Gravity.class);
                if (gravityTrait != null) {
                    gravity = resolveGravityState(gravityTrait);
                }
            }
            
            // Every migrated Citizens NPC is stored as immovable.
            boolean immovable = true;

            // With no CommandTrait the NPC gets no actions; parseCommandTrait itself returns an
            // empty list on any failure.
            List<ParsedCommand> parsedCommands = List.of();
            Trait commandTrait = citizensNpc.getTraitNullable(CommandTrait.class);
            if (commandTrait != null) {
                parsedCommands = parseCommandTrait(commandTrait);
            }
            
            // The record and its actions are both keyed by the sanitized name, so NPCs whose names
            // sanitize to the same value share one key.
            String cleanName = NPCS.sanitizeName(name);

            try {
                // Unlike the FancyNpcs migrators, this one passes the Citizens UUID through to the
                // stored record.
                plugin.getDatabaseManager().saveNPCData(cleanName, citizensNpc.getUniqueId(), loc, skin, null, null, null, true, gravity, immovable, lookAtMe, entityType);
                
                // The loop index becomes the action's order, so commands keep the order
                // parseCommandTrait returned, for example indexes 0, 1 and 2 for three entries.
                for (int i = 0; i < parsedCommands.size(); i++) {
                    ParsedCommand pc = parsedCommands.get(i);
                    plugin.getDatabaseManager().addNPCAction(cleanName, "command", pc.action, pc.command, i);
                }
                
                // Incremented only after the record and every action call succeed; an exception
                // from any of them counts the NPC as failed, and the loop continues with the next
                // NPC.
                count++;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save migrated NPC '" + cleanName + "' to database!", e);
                failed++;
            }
        }

        // Reloading runs once after the loop, and only when at least one NPC was saved.
        if (count > 0) {
            plugin.loadPersistentNPCs();
        }
        
        // Any successful save gives SUCCESS even if others failed, for example 3 saved and 2
        // failed reports 3; FAILED is returned only when nothing saved and something threw.
        if (count == 0) {
            if (failed > 0) return MigrationResult.failed("Failed to migrate " + failed + " Citizens NPCs! See the console for errors.");
            return MigrationResult.nothingToMigrate("No Citizens NPCs found to migrate.");
        }
        return MigrationResult.success(count, "Successfully migrated " + count + " Citizens NPCs!");
    }

    /**
     * Tries isGravity and then hasGravity by reflection and returns true when both fail; a null
     * Boolean fails the unboxing cast, which is caught and moves on to the next attempt.
     */
    private static boolean resolveGravityState(Gravity gravityTrait) {
        try {
            Method isGravityMethod = Gravity.class.getMethod("isGravity");
            return (Boolean) isGravityMethod.invoke(gravityTrait);
        } catch (Exception e) {
            try {
                Method hasGravityMethod = Gravity.class.getMethod("hasGravity");
                return (Boolean) hasGravityMethod.invoke(gravityTrait);
            } catch (Exception ex) {
                return true;
            }
        }
    }

    /**
     * command carries a "[player] " or "[console] " prefix; action is the trigger name
     * RIGHT_CLICK, LEFT_CLICK or CLICK.
     */
    private record ParsedCommand(String command, String action) {
    }

    /**
     * Looks for the command list through the getters getEntries, getCommands and getNPCCommands in
     * that order, then through the fields entries and commands. It takes the first non-empty List
     * it finds and maps each entry, dropping those parseSingleCommand rejects; any other error
     * yields an empty list.
     */
    private static List<ParsedCommand> parseCommandTrait(Object commandTrait) {
        try {
            List<?> list = null;
            for (String methodName : List.of("getEntries", "getCommands", "getNPCCommands")) {
                try {
                    Method m = commandTrait.getClass().getMethod(methodName);
                    Object res = m.invoke(commandTrait);
                    // A getter that returns an empty list or something other than a List does not
                    // end the search; the next name is tried.
                    if (res instanceof List<?> l && !l.isEmpty()) {
                        list = l;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (list == null) {
                for (String fieldName : List.of("entries", "commands")) {
                    try {
                        // getDeclaredField sees only fields declared on the runtime class itself,
                        // not on its superclasses.
                        Field f = commandTrait.getClass().getDeclaredField(fieldName);
                        f.setAccessible(true);
                        Object res = f.get(commandTrait);
                        if (res instanceof List<?> l && !l.isEmpty()) {
                            list = l;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (list == null || list.isEmpty()) {
                return List.of();
            }

            List<ParsedCommand> results = new ArrayList<>();
            for (Object entry : list) {
                ParsedCommand parsed = parseSingleCommand(entry);
                if (parsed != null) {
                    results.add(parsed);
                }
            }

            return results;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Returns null, so the entry is dropped, when neither getCommand nor a command field gives
     * non-blank text.
     */
    private static ParsedCommand parseSingleCommand(Object entry) {
        if (entry == null) return null;

        String rawCmd = null;
        try {
            Method m = entry.getClass().getMethod("getCommand");
            Object res = m.invoke(entry);
            if (res != null) rawCmd = res.toString();
        } catch (Exception ignored) {}

        if (rawCmd == null) {
            try {
                Field f = entry.getClass().getDeclaredField("command");
                f.setAccessible(true);
                Object res = f.get(entry);
                if (res != null) rawCmd = res.toString();
            } catch (Exception ignored) {}
        }

        if (rawCmd == null || rawCmd.isBlank()) {
            return null;
        }

        // Only one leading slash is removed, for example "/warp spawn" becomes "warp spawn".
        if (rawCmd.startsWith("/")) {
            rawCmd = rawCmd.substring(1);
        }

        // isPlayer stays false unless a Boolean is read; the player field is tried only when the
        // isPlayer method lookup or call throws, not when it returns null.
        boolean isPlayer = false;
        try {
            Method m = entry.getClass().getMethod("isPlayer");
            Object res = m.invoke(entry);
            if (res instanceof Boolean b) isPlayer = b;
        } catch (Exception ignored) {
            try {
                Field f = entry.getClass().getDeclaredField("player");
                f.setAccessible(true);
                Object res = f.get(entry);
                if (res instanceof Boolean b) isPlayer = b;
            } catch (Exception ignored2) {}
        }

        // Hand names map case-insensitively: LEFT and SHIFT_LEFT become LEFT_CLICK, BOTH becomes
        // CLICK, and anything else, or no hand at all, stays RIGHT_CLICK.
        String action = "RIGHT_CLICK";
        String handStr = null;
        try {
            Method m = entry.getClass().getMethod("getHand");
            Object res = m.invoke(entry);
            if (res != null) handStr = res.toString();
        } catch (Exception ignored) {
            try {
                Field f = entry.getClass().getDeclaredField("hand");
                f.setAccessible(true);
                Object res = f.get(entry);
                if (res != null) handStr = res.toString();
            } catch (Exception ignored2) {}
        }

        if (handStr != null) {
            action = switch (handStr.toUpperCase(Locale.ROOT)) {
                case "LEFT", "SHIFT_LEFT" -> "LEFT_CLICK";
                case "BOTH" -> "CLICK";
                default -> "RIGHT_CLICK";
            };
        }

        // Uses the same "[player] " and "[console] " prefixes the FancyNpcs migrators write, for
        // example a player entry "warp spawn" becomes "[player] warp spawn".
        String formattedCmd = (isPlayer ? "[player] " : "[console] ") + rawCmd;
        return new ParsedCommand(formattedCmd, action);
    }
}
