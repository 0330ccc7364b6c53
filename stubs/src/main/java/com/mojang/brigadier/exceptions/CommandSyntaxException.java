// Stand-in for Mojang's Brigadier (not on Maven Central): the exception for input that cannot be parsed or matched, written for the NPCS plugin's use.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * This stub takes a plain message, unlike Brigadier, whose exception takes an exception type
     * and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
