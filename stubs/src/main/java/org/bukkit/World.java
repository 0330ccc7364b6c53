// Stand-in for the Paper API (not on Maven Central): a world with its chunks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();

    World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5, 0, 0); }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), key -> new Chunk(this, x, z));
        chunk.load(true);
        return chunk;
    }

    /** Unloads a loaded chunk, firing ChunkUnloadEvent; refused while it is force-loaded. */
    public boolean unloadChunk(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk == null || !chunk.isLoaded() || chunk.isForceLoaded()) return false;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        chunk.loaded = false;
        return true;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Fires no spawn event, unlike Paper, which calls EntitySpawnEvent; the new entity just joins
     * this world's list.
     */
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == clazz && type.isSpawnable()) {
                try {
                    T entity = clazz.getDeclaredConstructor().newInstance();
                    entity.teleportAsync(location);
                    entities.add(entity);
                    return entity;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity of " + clazz.getName());
    }

    /**
     * Lists every entity that has not been removed, whatever its chunk; Paper lists only the
     * entities in loaded chunks.
     */
    public List<Entity> getEntities() {
        return entities.stream().filter(Entity::isValid).toList();
    }

    public List<Player> getPlayers() {
        return getEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }
}
