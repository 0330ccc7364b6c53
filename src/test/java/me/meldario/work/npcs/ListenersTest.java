/*
 * Checks the plugin's event listeners by firing clicks, damage, deaths and chunk unloads at NPC
 * entities, then comparing what is printed, what is cancelled and what stays in the entity map,
 * registry and database. Clicks go through ConsoleHost, and each is followed by two ticks so
 * scheduled actions finish before the output is read. The last test restarts the server on the
 * same folder to check that stored state brings every NPC back.
 */
package me.meldario.work.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;

import java.util.List;

import me.meldario.work.npcs.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

class ListenersTest extends ServerTest {

    /** What the server prints while the click and the ticks after it run. */
    private List<String> click(Runnable click) {
        // Records where output ends so only the lines from this click are returned.
        int from = output.size();
        click.run();
        tick(2);
        // Copied so that later output cannot change the returned list.
        return List.copyOf(output.subList(from, output.size()));
    }

    @Test
    void clicksRunTheActionsOfTheirKind() {
        steve("npc create Bob");
        steve("npc addcommand click console say hi <player>");
        steve("npc addcommand right_click player say right");
        steve("npc addcommand left_click player say left");
        steve("npc sendmessage right_click <green>Hello");
        steve("npc sendmessage left_click &cOuch");
        Entity bob = entity("Bob");

        // Order shown: the right-click message first, then the click line, then the click command
        // run as the console with <player> filled in, then the right_click command run as the
        // player; the left_click message and command do not run. Both say commands are unknown on
        // this server, yet the lines still show who sent them.
        assertEquals(List.of("[Steve] Hello", "Steve right-clicked Bob (interaction cancelled)",
                "CONSOLE issued server command: /say hi Steve", "[CONSOLE] Unknown or incomplete command: say hi Steve",
                "Steve issued server command: /say right", "[Steve] Unknown or incomplete command: say right"),
                click(() -> ConsoleHost.rightClick(steve, bob)));
        // An off-hand interact prints nothing, so one right click does not fire the actions twice.
        assertTrue(click(() -> Bukkit.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(steve, bob, EquipmentSlot.OFF_HAND))).isEmpty());

        List<String> left = click(() -> ConsoleHost.leftClick(steve, bob));
        // containsAll leaves the order unchecked; click commands run on left clicks too, while
        // right_click ones do not.
        assertTrue(left.containsAll(List.of("[Steve] Ouch", "CONSOLE issued server command: /say hi Steve", "Steve issued server command: /say left")), left.toString());
        assertFalse(left.contains("Steve issued server command: /say right"));
    }

    @Test
    void aKilledNpcIsForgottenWhileOtherDeathsChangeNothing() throws Exception {
        steve("npc create Bob");
        // Toggles invulnerable off so that a left click can kill Bob.
        steve("npc invulnerable");
        Zombie stranger = steve.getWorld().spawn(steve.getLocation(), Zombie.class);
        // The death of an entity that is no NPC leaves Bob's row alone.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(stranger));
        assertNotNull(row("Bob"));

        // The left click kills Bob, and the death then drops the entity, the registry entry and
        // the row.
        assertTrue(click(() -> ConsoleHost.leftClick(steve, entity("Bob"))).contains("Bob died"));
        assertNull(entity("Bob"));
        assertFalse(plugin.getNpcRegistry().containsKey("Bob"));
        assertNull(row("Bob"));
    }

    @Test
    void anNpcLeavesWithItsChunkAndComesBackWithIt() {
        steve("npc create Bob");
        World world = steve.getWorld();
        Entity first = entity("Bob");
        // The NPC's chunk is force-loaded, so the first unload is refused.
        assertFalse(world.unloadChunk(0, 0), "the NPC's chunk is force-loaded");

        world.getChunkAt(0, 0).setForceLoaded(false);
        assertTrue(world.unloadChunk(0, 0));
        // With the chunk unloaded the entity goes, the entity map forgets it, and the old entity
        // no longer maps to an NPC.
        assertFalse(first.isValid());
        assertNull(entity("Bob"));
        assertNull(NPC.getNPC(first));

        // Loading the chunk again spawns a new entity for the same NPC, tied back to its data.
        world.getChunkAt(0, 0);
        Entity second = entity("Bob");
        assertNotSame(first, second);
        assertTrue(second.isValid());
        assertNotNull(NPC.getNPC(second));
    }

    @Test
    void npcsAreShieldedFromVanillaInteractionAndFromDamageWhileInvulnerable() {
        steve("npc create Bob");
        steve("npc sendmessage click hi");
        Entity bob = entity("Bob");
        Zombie stranger = steve.getWorld().spawn(steve.getLocation(), Zombie.class);

        PlayerInteractEntityEvent interact = new PlayerInteractEntityEvent(steve, bob, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(interact);
        // Vanilla interaction with an NPC is cancelled, yet its click actions still run.
        assertTrue(interact.isCancelled());
        assertTrue(click(() -> ConsoleHost.rightClick(steve, bob)).contains("[Steve] hi"));

        for (Entity target : List.of(bob, stranger)) {
            EntityDamageEvent fall = new EntityDamageEvent(target);
            Bukkit.getPluginManager().callEvent(fall);
            // Damage is cancelled only for the NPC, which is invulnerable by default, and not for
            // the plain zombie.
            assertEquals(target == bob, fall.isCancelled());
        }
        PlayerInteractEntityEvent trade = new PlayerInteractEntityEvent(steve, stranger, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(trade);
        // Interaction with an entity that is no NPC is left alone.
        assertFalse(trade.isCancelled());

        // With invulnerable switched off, damage to the NPC goes through.
        steve("npc invulnerable");
        EntityDamageEvent hurt = new EntityDamageEvent(bob);
        Bukkit.getPluginManager().callEvent(hurt);
        assertFalse(hurt.isCancelled());
    }

    @Test
    void aRestartBringsEveryNpcBackAsItWas() throws Exception {
        steve("npc create Bob villager");
        steve("npc addcommand click console say hi");
        steve("npc sendmessage right_click hello");
        steve("npc gravity");
        steve("npc lookatme");
        steve("npc create Ann");
        steve("npc create Cid");
        // Bob is moved without a command, so the restart must still bring him back at 20, 65, 20
        // with yaw 90.
        entity("Bob").teleportAsync(new Location(steve.getWorld(), 20, 65, 20, 90, 0));

        restart();
        assertTrue(console("npc list").contains("--- Registered NPCs (3) ---"));
        Villager bob = assertInstanceOf(Villager.class, entity("Bob"));
        // Only the start of the location text is compared: the world and the coordinates to two
        // decimal places.
        assertTrue(bob.getLocation().toString().startsWith("world 20.00, 65.00, 20.00"));
        assertFalse(bob.hasGravity());
        // Invulnerable was never toggled, so the default of true comes back.
        assertTrue(bob.isInvulnerable());
        assertEquals(1, row("Bob").get("look_at_me"));
        assertEquals(1, NPC.getNPC(bob).getCommands().size());
        assertEquals(1, NPC.getNPC(bob).getMessages().size());
        // Ann and Cid share the default spot, and both must respawn, not one in place of the
        // other.
        assertTrue(entity("Ann").isValid() && entity("Cid").isValid(), "two NPCs on one spot both come back");
    }
}
