// Stand-in for Mojang's Brigadier (not on Maven Central): the list of suggested texts, written for the NPCS plugin's use.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * This stub holds plain strings, unlike Brigadier, whose getList gives Suggestion objects with
     * ranges.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
