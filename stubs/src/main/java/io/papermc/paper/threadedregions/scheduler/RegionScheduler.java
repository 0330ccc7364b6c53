// Stand-in for the Paper API (not on Maven Central): a Folia scheduler type, declared only; this stand-in is Paper, not Folia.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
}
