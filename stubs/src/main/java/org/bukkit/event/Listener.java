// Stand-in for the Paper API (not on Maven Central): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
