// Stand-in for the Citizens API (not on Maven Central): the skin of a player-shaped NPC.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private final String skinName;

    public SkinTrait(String skinName) {
        this.skinName = skinName;
    }

    public String getSkinName() { return skinName; }
}
