// Stand-in for the Citizens API (not on Maven Central): the entity type of an NPC.
package net.citizensnpcs.api.trait.trait;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.EntityType;

public class MobType extends Trait {
    private final EntityType type;

    public MobType(EntityType type) {
        this.type = type;
    }

    public EntityType getType() { return type; }
}
