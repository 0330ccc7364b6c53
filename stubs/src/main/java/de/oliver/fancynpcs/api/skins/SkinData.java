// Stand-in for the FancyNpcs API (not on Maven Central): the skin of an NPC, by player name or URL.
package de.oliver.fancynpcs.api.skins;

public class SkinData {
    private final String identifier;

    public SkinData(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() { return identifier; }
}
