// Stand-in for the Paper API (not on Maven Central): a villager.
package org.bukkit.entity;

/**
 * A class with no body here; Paper's Villager is an interface with many methods.
 */
public class Villager extends LivingEntity {
}
