// Stand-in for the Citizens API (not on Maven Central): a Citizens NPC with its traits; the stand-in keeps it despawned, so getEntity() is null.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class NPC {
    private final int id;
    private final String name;
    private final Location storedLocation;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<Class<?>, Trait> traits = new HashMap<>();

    NPC(int id, String name, Location storedLocation) {
        this.id = id;
        this.name = name;
        this.storedLocation = storedLocation;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Location getStoredLocation() { return storedLocation; }
    /**
     * Always null in this stub, which never spawns, unlike Citizens, which returns a spawned NPC's
     * entity.
     */
    public Entity getEntity() { return null; }
    public void addTrait(Trait trait) { traits.put(trait.getClass(), trait); }
    public boolean hasTrait(Class<? extends Trait> clazz) { return traits.containsKey(clazz); }
    public <T extends Trait> T getTraitNullable(Class<T> clazz) { return clazz.cast(traits.get(clazz)); }
}
