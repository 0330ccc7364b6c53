// Stand-in for the Paper API (not on Maven Central): a zombie.
package org.bukkit.entity;

/**
 * A class with no body here; Paper's Zombie is an interface with many methods.
 */
public class Zombie extends LivingEntity {
}
