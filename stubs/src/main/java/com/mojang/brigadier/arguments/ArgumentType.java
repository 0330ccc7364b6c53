// Stand-in for Mojang's Brigadier (not on Maven Central): the interface for a parser of one command argument, written for the NPCS plugin's use.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
