// Stand-in for the Paper API (not on Maven Central): an entity with AI and collision.
package org.bukkit.entity;

public class LivingEntity extends Entity {
    private boolean ai = true;
    private boolean collidable = true;

    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
}
