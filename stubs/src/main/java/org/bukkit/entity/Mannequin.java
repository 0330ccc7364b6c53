// Stand-in for the Paper API (not on Maven Central): a mannequin, a player-shaped entity with a profile (skin).
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.entity.LookAnchor;
import io.papermc.paper.math.Position;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * A class here; Paper declares Mannequin as an interface.
 */
public class Mannequin extends LivingEntity {
    private boolean immovable;
    private ResolvableProfile profile;

    public boolean isImmovable() { return immovable; }
    public void setImmovable(boolean immovable) { this.immovable = immovable; }
    public ResolvableProfile getProfile() { return profile; }
    public void setProfile(ResolvableProfile profile) { this.profile = profile; }

    /** Turns the mannequin so that its anchor (eyes or feet) faces the position. */
    public void lookAt(Position position, LookAnchor anchor) {
        Location loc = getLocation();
        double fromY = loc.getY() + (anchor == LookAnchor.EYES ? getHeight() * 0.9 : 0);
        loc.setDirection(new Vector(position.x() - loc.getX(), position.y() - fromY, position.z() - loc.getZ()));
        setRotation(loc.getYaw(), loc.getPitch());
    }
}
