// Stand-in for the Citizens API (not on Maven Central): static access to the enabled Citizens plugin.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static CitizensPlugin implementation;

    private CitizensAPI() {
    }

    public static void setImplementation(CitizensPlugin plugin) { implementation = plugin; }

    public static NPCRegistry getNPCRegistry() {
        return implementation == null ? null : implementation.getNPCRegistry();
    }
}
