// Stand-in for the FancyNpcs API (not on Maven Central): what a FancyNpcs NPC is: name, place, type, skin, turning and actions per trigger.
package de.oliver.fancynpcs.api;

import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.actions.NpcAction;
import de.oliver.fancynpcs.api.skins.SkinData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NpcData {
    private final String name;
    private final Location location;
    private final Map<ActionTrigger, List<NpcAction.NpcActionData>> actions = new LinkedHashMap<>();
    private EntityType type = EntityType.PLAYER;
    private SkinData skinData;
    private boolean turnToPlayer;

    /**
     * Unlike FancyNpcs, whose NpcData also records a creator and an id, this stub keeps only the
     * name and location.
     */
    public NpcData(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public Location getLocation() { return location; }
    public EntityType getType() { return type; }
    public void setType(EntityType type) { this.type = type; }
    public SkinData getSkinData() { return skinData; }
    public void setSkinData(SkinData skinData) { this.skinData = skinData; }
    public boolean isTurnToPlayer() { return turnToPlayer; }
    public void setTurnToPlayer(boolean turnToPlayer) { this.turnToPlayer = turnToPlayer; }
    public Map<ActionTrigger, List<NpcAction.NpcActionData>> getActions() { return actions; }

    public void addAction(ActionTrigger trigger, int order, NpcAction action, String value) {
        actions.computeIfAbsent(trigger, t -> new ArrayList<>()).add(new NpcAction.NpcActionData(order, action, value));
    }
}
