// Stand-in for the Paper API (not on Maven Central): the hand a player uses.
package org.bukkit.inventory;

/**
 * Only the hands here; Paper's enum also lists armour slots.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
