// Stand-in for the FancyNpcs API (not on Maven Central): a kind of action (player_command, console_command, message, ...), and one use of it.
package de.oliver.fancynpcs.api.actions;

public class NpcAction {
    private final String name;

    public NpcAction(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public record NpcActionData(int order, NpcAction action, String value) {
    }
}
