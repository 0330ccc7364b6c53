/*
 * Action types are kept as shared instances for plain clicks, right clicks and left clicks, and
 * valueOf maps a name to one of them whatever its case, so the three constants can be compared by
 * identity.
 */
package me.meldario.work.npcs.action;

import org.jetbrains.annotations.Nullable;

import java.util.Locale;

public class Action {
    private final String actionString;
    public static final Action CLICK = new Action("CLICK");
    public static final Action RIGHT_CLICK = new Action("RIGHT_CLICK");
    public static final Action LEFT_CLICK = new Action("LEFT_CLICK");

    public Action(String action) {
        actionString = action;
    }
    @Nullable
    public static Action valueOf(String action) {
        // A null name or a name other than the three gives null, so callers must check for null
        // before using the result.
        if (action == null) return null;
        String normalized = action.toUpperCase(Locale.ROOT);
        if (normalized.equals("CLICK")) return CLICK;
        if (normalized.equals("RIGHT_CLICK")) return RIGHT_CLICK;
        if (normalized.equals("LEFT_CLICK")) return LEFT_CLICK;
        return null;
    }
    public String getActionString() {
        return actionString;
    }
}
