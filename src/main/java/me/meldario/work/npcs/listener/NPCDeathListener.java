/*
 * Cleans up after an NPC entity dies. A tracked entity has its NPC wrapper dropped, its key looked
 * up in the plugin's entity map (or in the registry by UUID), and that key removed from both maps
 * and deleted from the database.
 */
package me.meldario.work.npcs.listener;

import java.util.Map;

import me.meldario.work.npcs.NPCS;
import me.meldario.work.npcs.database.DatabaseManager;
import me.meldario.work.npcs.npc.NPC;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class NPCDeathListener implements Listener {

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        NPCS plugin = NPCS.getInstance();

        // Deaths of entities not held in the plugin's entity map return at once.
        if (!plugin.getEntities().containsValue(entity)) {
            return;
        }

        NPC.removeNPC(entity);

        String targetKey = null;
        for (var entry : plugin.getEntities().entrySet()) {
            if (entry.getValue().equals(entity)) {
                targetKey = entry.getKey();
                break;
            }
        }

        // Fall back to matching the registry by the entity's UUID
        if (targetKey == null) {
            for (Map.Entry<String, DatabaseManager.NPCRecord> entry : plugin.getNpcRegistry().entrySet()) {
                if (entry.getValue().uuid() != null && entry.getValue().uuid().equals(entity.getUniqueId())) {
                    targetKey = entry.getKey();
                    break;
                }
            }
        }

        // Without a key the wrapper is still removed but the maps and stored data are left as they
        // are.
        if (targetKey != null) {
            plugin.getEntities().remove(targetKey);
            plugin.getNpcRegistry().remove(targetKey);
            // Since the registry entry is gone too, chunk loads no longer respawn this NPC.
            plugin.getDatabaseManager().deleteNPCData(targetKey);
        }
    }
}
