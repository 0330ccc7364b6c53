/*
 * Keeps NPC entities in step with chunk loading. On a chunk load, each registry record whose
 * location lies in that chunk is spawned unless a valid entity is already tracked under its name.
 * On an unload, each tracked NPC entity in the chunk is dropped from the NPC wrapper and the
 * entity map and removed from the world. Registry records are not touched on unload, so the NPC
 * returns when its chunk loads again.
 */
package me.meldario.work.npcs.listener;

import me.meldario.work.npcs.NPCS;
import me.meldario.work.npcs.database.DatabaseManager;
import me.meldario.work.npcs.npc.NPC;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class NPCPersistenceListener implements Listener {

    private final NPCS plugin;

    public NPCPersistenceListener(NPCS plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        for (var mapEntry : plugin.getNpcRegistry().entrySet()) {
            DatabaseManager.NPCRecord record = mapEntry.getValue();
            Location loc = record.location();

            if (loc == null || loc.getWorld() == null) continue;
            // World must match first; then, for example, block x -17 >> 4 gives -2 and 31 >> 4
            // gives 1, because the arithmetic shift floors negative coordinates into the correct
            // chunk.
            if (!loc.getWorld().equals(chunk.getWorld())) continue;

            // Block coordinates shifted by 4 give the chunk coordinates
            if ((loc.getBlockX() >> 4) == chunk.getX() && (loc.getBlockZ() >> 4) == chunk.getZ()) {
                // The entity map is keyed by record name; spawning only when no valid entity is
                // tracked avoids a second copy of a live NPC.
                Entity tracked = plugin.getEntities().get(record.name());
                if (tracked == null || !tracked.isValid()) {
                    plugin.spawnNpcEntity(record);
                }
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            String targetKey = null;
            for (var mapEntry : plugin.getEntities().entrySet()) {
                if (mapEntry.getValue().equals(entity)) {
                    targetKey = mapEntry.getKey();
                    break;
                }
            }
            // Entities in the chunk that are not values in the entity map are left untouched.
            if (targetKey != null) {
                NPC.removeNPC(entity);
                plugin.getEntities().remove(targetKey);
                // An entity that is already invalid is not removed again.
                if (entity.isValid()) {
                    entity.remove();
                }
            }
        }
    }
}
