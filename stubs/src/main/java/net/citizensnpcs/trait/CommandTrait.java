// Stand-in for the Citizens API (not on Maven Central): the commands an NPC runs when clicked.
package net.citizensnpcs.trait;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.trait.Trait;

public class CommandTrait extends Trait {
    private final List<NPCCommand> commands = new ArrayList<>();

    public enum Hand {
        LEFT, RIGHT, BOTH, SHIFT_LEFT, SHIFT_RIGHT
    }

    public record NPCCommand(String getCommand, Hand getHand, boolean isPlayer) {
    }

    public void addCommand(NPCCommand command) { commands.add(command); }
    public List<NPCCommand> getCommands() { return commands; }
}
