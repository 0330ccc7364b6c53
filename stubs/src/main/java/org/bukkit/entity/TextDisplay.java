// Stand-in for the Paper API (not on Maven Central): a text display, a spawnable entity that is not alive.
package org.bukkit.entity;

/**
 * A class with no body here; Paper's TextDisplay is an interface with many methods.
 */
public class TextDisplay extends Entity {
}
