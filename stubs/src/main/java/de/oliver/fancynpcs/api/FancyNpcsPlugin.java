// Stand-in for the FancyNpcs API (not on Maven Central): the FancyNpcs plugin with its NPC manager; enable it under the name "FancyNpcs".
package de.oliver.fancynpcs.api;

import org.bukkit.plugin.java.JavaPlugin;

public class FancyNpcsPlugin extends JavaPlugin {
    private static FancyNpcsPlugin instance;
    private final NpcManager npcManager = new NpcManager();

    public static FancyNpcsPlugin get() { return instance; }

    public NpcManager getNpcManager() { return npcManager; }

    @Override
    public void onEnable() {
        instance = this;
    }
}
