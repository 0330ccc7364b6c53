// Stand-in for the Paper API (not on Maven Central): an entity in a world; the stand-in's entity types are classes that extend it.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private Location location;
    private Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean gravity = true;
    private boolean removed;

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Component customName() { return customName; }
    public void customName(Component customName) { this.customName = customName; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    /**
     * The height is one fixed number per type here; Paper's depends on the entity's current size,
     * such as a baby's.
     */
    public double getHeight() { return getType().height; }
    public boolean isValid() { return !removed; }
    public void remove() { removed = true; }

    public EntityType getType() {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == getClass()) return type;
        }
        throw new IllegalStateException("No entity type for " + getClass());
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Moves the entity at once, loading the target chunk; the future is complete when it returns. */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        target.getChunk();
        location = target.clone();
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Always throws here; Paper implements this method and returns the entity's own scheduler.
     */
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("This stand-in is Paper, not Folia: it has no entity schedulers");
    }
}
