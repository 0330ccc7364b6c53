// Stand-in for the Paper API (not on Maven Central): the entity types this stand-in can make.
package org.bukkit.entity;

public enum EntityType {
    MANNEQUIN(Mannequin.class, true, 1.8),
    PLAYER(Player.class, false, 1.8),
    VILLAGER(Villager.class, true, 1.95),
    ZOMBIE(Zombie.class, true, 1.95),
    TEXT_DISPLAY(TextDisplay.class, true, 0);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;
    final double height;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable, double height) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isSpawnable() { return spawnable; }
}
