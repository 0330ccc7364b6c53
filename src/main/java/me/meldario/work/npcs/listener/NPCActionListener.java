/*
 * Turns player clicks on NPC entities into the NPC's configured actions. Both handlers look up the
 * clicked entity with NPC.getNPC, ignore entities that are not NPCs, and pass the player plus a
 * right-or-left flag to handleInteraction. handleInteraction walks the NPC's command list and then
 * its message list. An entry runs only when its action type fits the click, as decided by
 * matchesAction. Commands go through executeCommand onto the console or the player via the
 * plugin's task runners.
 */
package me.meldario.work.npcs.listener;

import java.util.List;
import java.util.Locale;

import me.meldario.work.npcs.NPCS;
import me.meldario.work.npcs.database.DatabaseManager;
import me.meldario.work.npcs.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public class NPCActionListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onRightClick(PlayerInteractAtEntityEvent event) {
        // Only main-hand interactions pass, so an off-hand event does not run the actions a second
        // time.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Entity entity = event.getRightClicked();
        NPC npc = NPC.getNPC(entity);
        if (npc == null) return;

        handleInteraction(event.getPlayer(), npc, true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        // Only a direct hit by a player counts as a left-click; damage from any other source is
        // ignored.
        if (!(event.getDamager() instanceof Player player)) return;

        Entity entity = event.getEntity();
        NPC npc = NPC.getNPC(entity);
        if (npc == null) return;

        // An invulnerable NPC has the damage cancelled, but its actions still run below in both
        // cases.
        if (entity.isInvulnerable()) {
            event.setCancelled(true);
        }

        handleInteraction(player, npc, false);
    }

    private void handleInteraction(Player player, NPC npc, boolean isRightClick) {
        DatabaseManager.NPCRecord rec = npc.getRecord();
        // The stored record's name wins over the entity's own name; with neither present, nothing
        // runs.
        String npcName = rec != null ? rec.name() : npc.getName();
        if (npcName == null) return;

        List<DatabaseManager.ActionEntry> commands = npc.getCommands();
        List<DatabaseManager.ActionEntry> messages = npc.getMessages();

        // Commands run before messages, each list in its stored order; a null list is skipped.
        if (commands != null) {
            for (var cmdEntry : commands) {
                if (matchesAction(cmdEntry.actionType(), isRightClick)) {
                    executeCommand(player, cmdEntry.content());
                }
            }
        }

        if (messages != null) {
            for (var msgEntry : messages) {
                if (matchesAction(msgEntry.actionType(), isRightClick)) {
                    player.sendMessage(NPCS.parseText(msgEntry.content()));
                }
            }
        }
    }

    /**
     * Matching ignores case and surrounding spaces: " click " fires on either button, "right" or
     * "RIGHT_CLICK" only on a right-click, "LEFT" or "left_click" only on a left-click, and null,
     * blank or any other value never matches.
     */
    private boolean matchesAction(String actionStr, boolean isRightClick) {
        if (actionStr == null || actionStr.isBlank()) return false;
        String normalized = actionStr.trim().toUpperCase(Locale.ROOT);

        if (normalized.equals("CLICK")) return true;
        if (isRightClick && (normalized.equals("RIGHT_CLICK") || normalized.equals("RIGHT"))) return true;
        if (!isRightClick && (normalized.equals("LEFT_CLICK") || normalized.equals("LEFT"))) return true;

        return false;
    }

    private void executeCommand(Player player, String commandFormat) {
        if (commandFormat == null || commandFormat.isBlank()) return;

        // Only a leading [console] tag selects the console; both tags are then stripped wherever
        // they appear, so a [player] tag or no tag at all runs as the player.
        boolean isConsole = commandFormat.startsWith("[console]");
        String cleanCommand = commandFormat.replace("[console]", "").replace("[player]", "").trim();

        // Example: "[console] /give <player> apple" clicked by Steve becomes "give Steve apple"
        // run by the console, with the single leading slash removed.
        cleanCommand = cleanCommand.replace("<player>", player.getName());
        if (cleanCommand.startsWith("/")) {
            cleanCommand = cleanCommand.substring(1);
        }

        final String finalCommand = cleanCommand;

        // Console commands go to the global task runner, player commands to the runner tied to
        // that player.
        if (isConsole) {
            NPCS.getInstance().runGlobalTask(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand));
        } else {
            NPCS.getInstance().runEntityTask(player, () -> player.performCommand(finalCommand));
        }
    }
}
