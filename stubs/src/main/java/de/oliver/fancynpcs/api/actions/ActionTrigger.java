// Stand-in for the FancyNpcs API (not on Maven Central): what sets off an NPC's actions.
package de.oliver.fancynpcs.api.actions;

public enum ActionTrigger {
    ANY_CLICK, LEFT_CLICK, RIGHT_CLICK, CUSTOM
}
