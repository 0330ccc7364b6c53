// Stand-in for the Citizens API (not on Maven Central): whether an NPC turns to nearby players.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class LookClose extends Trait {
    private final boolean enabled;

    public LookClose(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() { return enabled; }
}
