// Stand-in for the Citizens API (not on Maven Central): the Citizens plugin, holding its NPC registry; enable it under the name "Citizens".
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.plugin.java.JavaPlugin;

public class CitizensPlugin extends JavaPlugin {
    private final NPCRegistry registry = new NPCRegistry();

    public NPCRegistry getNPCRegistry() { return registry; }

    @Override
    public void onEnable() {
        CitizensAPI.setImplementation(this);
    }
}
