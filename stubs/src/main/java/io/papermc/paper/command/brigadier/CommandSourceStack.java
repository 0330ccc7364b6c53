// Stand-in for the Paper API (not on Maven Central): who runs a Brigadier command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
