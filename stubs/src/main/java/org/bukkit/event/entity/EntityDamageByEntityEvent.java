// Stand-in for the Paper API (not on Maven Central): an entity is hit by another; its handlers are EntityDamageEvent's.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /**
     * Paper's constructors also take a cause and damage, which this stub does not.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
