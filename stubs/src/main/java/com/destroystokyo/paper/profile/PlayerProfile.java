// Stand-in for the Paper API (not on Maven Central): a player's name and UUID; update() looks the name up in the server's user cache.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

public class PlayerProfile {
    private final String name;
    private final UUID id;

    public PlayerProfile(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public UUID getId() { return id; }

    /** Completes, on another thread, with the profile of a player who has joined this server before; fails for any other name. */
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.supplyAsync(() -> {
            PlayerProfile known = Bukkit.getServer().getUserCache().get(name.toLowerCase());
            if (known == null) throw new IllegalStateException("No player named " + name + " has joined this server");
            return known;
        });
    }
}
