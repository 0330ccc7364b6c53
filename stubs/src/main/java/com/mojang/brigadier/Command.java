// Stand-in for Mojang's Brigadier (not on Maven Central): the functional interface for a command's executor, written for the NPCS plugin's use.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * This stub has no SINGLE_SUCCESS constant, unlike Brigadier, where it is 1.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
