// Stand-in for the Paper API (not on Maven Central): a 16x16 column of a world that loads, can be force-loaded and lists its entities.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    boolean loaded;
    private boolean forceLoaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public boolean isForceLoaded() { return forceLoaded; }
    public void setForceLoaded(boolean forced) { forceLoaded = forced; }

    public boolean load(boolean generate) {
        if (!loaded) {
            loaded = true;
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this));
        }
        return true;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
