// Stand-in for the Citizens API (not on Maven Central): whether an NPC falls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class Gravity extends Trait {
    private final boolean gravity;

    public Gravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isGravity() { return gravity; }
}
