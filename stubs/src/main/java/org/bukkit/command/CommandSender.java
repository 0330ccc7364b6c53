// Stand-in for the Paper API (not on Maven Central): whoever sends commands and receives messages; a message prints as plain text behind the receiver's name.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    default void sendMessage(Component message) {
        // This stub prints through the server, unlike Paper, which delivers the message to the
        // sender.
        Bukkit.getServer().print("[" + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
