// Stand-in for the FancyNpcs API (not on Maven Central): a FancyNpcs NPC.
package de.oliver.fancynpcs.api;

public class Npc {
    private final NpcData data;

    public Npc(NpcData data) {
        this.data = data;
    }

    public NpcData getData() { return data; }
}
