// Stand-in for the Paper API (not on Maven Central): a connected player: an entity that sends commands and receives messages.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {
    private final PlayerProfile profile;
    private boolean op;

    public Player(String name) {
        profile = new PlayerProfile(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String getName() { return profile.getName(); }
    @Override
    public UUID getUniqueId() { return profile.getId(); }
    public PlayerProfile getPlayerProfile() { return profile; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return Bukkit.getPlayerExact(getName()) == this; }

    /** Permissions no plugin declares default to operators, as on a server. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public Location getEyeLocation() {
        Location loc = getLocation();
        return new Location(loc.getWorld(), loc.getX(), loc.getY() + 1.62, loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }
}
