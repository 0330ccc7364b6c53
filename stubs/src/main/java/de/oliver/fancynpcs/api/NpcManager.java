// Stand-in for the FancyNpcs API (not on Maven Central): the NPCs FancyNpcs holds.
package de.oliver.fancynpcs.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NpcManager {
    private final List<Npc> npcs = new ArrayList<>();

    public void registerNpc(Npc npc) { npcs.add(npc); }
    public Collection<Npc> getAllNpcs() { return List.copyOf(npcs); }
}
