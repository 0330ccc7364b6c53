/*
 * Migrates the NPCs of a running FancyNpcs plugin through its API, whereas the file migrator reads
 * npcs.yml from disk. Each NPC's data supplies the location, type, skin and turn-to-player flag
 * for a saved record. It then supplies click actions from its trigger-to-actions map, stored with
 * the same prefixes and separate command and message indexes. Persistent NPCs are reloaded once if
 * any NPC was saved.
 */
package me.meldario.work.npcs.migrator;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.actions.NpcAction;
import de.oliver.fancynpcs.api.skins.SkinData;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.meldario.work.npcs.NPCS;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class FancyNpcsMigrator extends Migrator {

    public FancyNpcsMigrator() {
        super("fancynpcs");
    }

    @Override
    public MigrationResult migrate(NPCS plugin) {
        // Checking the plugin first keeps FancyNpcs API calls away when the plugin is not enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("FancyNpcs")) {
            return MigrationResult.sourceUnavailable("FancyNpcs plugin is not active.");
        }

        FancyNpcsPlugin fancyNpcs;
        try {
            // Any exception from FancyNpcsPlugin.get is reported as an unavailable source rather
            // than a failure.
            fancyNpcs = FancyNpcsPlugin.get();
        } catch (Exception e) {
            return MigrationResult.sourceUnavailable("Could not access the FancyNpcs API.");
        }

        int count = 0;
        int failed = 0;
        for (Npc npc : fancyNpcs.getNpcManager().getAllNpcs()) {
            NpcData data = npc.getData();
            Location loc = data.getLocation();

            // NPCs with no location or no world are logged and skipped, counted neither as
            // migrated nor as failed.
            if (loc == null || loc.getWorld() == null) {
                plugin.getLogger().warning("Skipping FancyNpcs NPC '" + data.getName() + "': Location is null.");
                continue;
            }

            String entityType = "MANNEQUIN";
            // A null type or PLAYER becomes MANNEQUIN; any other type is stored as its enum name,
            // for example ZOMBIE.
            if (data.getType() != null && data.getType() != EntityType.PLAYER) {
                entityType = data.getType().name();
            }

            String cleanName = NPCS.sanitizeName(data.getName());
            // The skin is the skin identifier when it is non-blank, otherwise the sanitized name.
            String skin = cleanName;
            SkinData skinData = data.getSkinData();
            if (skinData != null && skinData.getIdentifier() != null && !skinData.getIdentifier().isBlank()) {
                skin = skinData.getIdentifier();
            }
            boolean lookAtMe = data.isTurnToPlayer();

            // Gravity and immovable are fixed at true; no FancyNpcs value is read for them.
            boolean gravity = true;
            boolean immovable = true;
            try {
                plugin.getDatabaseManager().saveNPCData(cleanName, null, loc, skin, null, null, null, true, gravity, immovable, lookAtMe, entityType);

                // Both indexes start at 0 for each NPC and keep counting across triggers in the
                // map's iteration order.
                int commandIndex = 0;
                int messageIndex = 0;
                for (Map.Entry<ActionTrigger, List<NpcAction.NpcActionData>> entry : data.getActions().entrySet()) {
                    String mappedTrigger = mapTrigger(entry.getKey());
                    // CUSTOM triggers map to null, so their actions are skipped entirely.
                    if (mappedTrigger == null) continue;

                    for (NpcAction.NpcActionData actionData : entry.getValue()) {
                        NpcAction action = actionData.action();
                        // Null actions and blank values are skipped without using an index.
                        if (action == null) continue;

                        String value = actionData.value();
                        if (value == null || value.isBlank()) continue;

                        // Strip leading "/" before storing.
                        if (value.startsWith("/")) {
                            value = value.substring(1);
                        }

                        // player_command_as_op is stored like player_command, with the "[player] "
                        // prefix; unknown action names are logged and use no index.
                        switch (action.getName()) {
                            case "player_command", "player_command_as_op" ->
                                plugin.getDatabaseManager().addNPCAction(cleanName, "command", mappedTrigger, "[player] " + value, commandIndex++);
                            case "console_command" ->
                                plugin.getDatabaseManager().addNPCAction(cleanName, "command", mappedTrigger, "[console] " + value, commandIndex++);
                            case "message" ->
                                plugin.getDatabaseManager().addNPCAction(cleanName, "message", mappedTrigger, value, messageIndex++);
                            default ->
                                plugin.getLogger().warning("Skipping unsupported FancyNpcs action '" + action.getName() + "' on NPC '" + cleanName + "'.");
                        }
                    }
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
        // SUCCESS wins whenever anything saved; FAILED is returned only when nothing saved and at
        // least one save threw.
        if (count == 0) {
            if (failed > 0) return MigrationResult.failed("Failed to migrate " + failed + " FancyNpcs NPCs! See the console for errors.");
            return MigrationResult.nothingToMigrate("No FancyNpcs NPCs found to migrate.");
        }
        return MigrationResult.success(count, "Successfully migrated " + count + " FancyNpcs NPCs!");
    }

    private static String mapTrigger(ActionTrigger trigger) {
        // CUSTOM returns null, which the caller treats as "skip these actions".
        return switch (trigger) {
            case ANY_CLICK -> "CLICK";
            case LEFT_CLICK -> "LEFT_CLICK";
            case RIGHT_CLICK -> "RIGHT_CLICK";
            case CUSTOM -> null;
        };
    }
}
