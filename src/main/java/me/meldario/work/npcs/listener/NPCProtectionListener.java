/*
 * Cancels any player interaction with an entity held in the plugin's entity map, and damage to
 * such an entity only while it is flagged invulnerable. Both handlers run at HIGHEST priority, so
 * they decide after lower-priority listeners.
 */
package me.meldario.work.npcs.listener;

import me.meldario.work.npcs.NPCS;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class NPCProtectionListener implements Listener {

    private final NPCS plugin;

    public NPCProtectionListener(NPCS plugin) {
        this.plugin = plugin;
    }

    // Vanilla interactions (trades, leads, name tags, riding) never reach an NPC; its click actions still run
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (plugin.getEntities().containsValue(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        // An NPC whose invulnerable flag is off can still be damaged. The cheap flag check runs
        // before the search through the map's values.
        if (entity.isInvulnerable() && plugin.getEntities().containsValue(entity)) {
            event.setCancelled(true);
        }
    }
}
