// Stand-in for the Citizens API (not on Maven Central): the registry of Citizens NPCs.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.citizensnpcs.api.trait.trait.MobType;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new ArrayList<>();

    /** A despawned NPC of that type whose stored location is the given one. */
    public NPC createNPC(EntityType type, String name, Location storedLocation) {
        // This stub never spawns the NPC, unlike Citizens, which spawns one created with a
        // location.
        NPC npc = new NPC(npcs.size(), name, storedLocation);
        npc.addTrait(new MobType(type));
        npcs.add(npc);
        return npc;
    }

    @Override
    public Iterator<NPC> iterator() { return npcs.iterator(); }
}
