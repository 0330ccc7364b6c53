/*
 * Drives each /npc subcommand through the server's command dispatcher, mostly as the operator
 * player steve, and checks three results after each call: the lines captured in output, the live
 * entity the plugin holds under the NPC's name, and the matching npcs.db row. Each test starts on
 * a fresh server and an empty folder, so NPCs, selections and rows never carry over between tests.
 * A new NPC appears at the player's spot, which starts at 0.5, 64, 0.5, and becomes that player's
 * selection. Subcommands given no name act on that selection.
 */
package me.meldario.work.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.meldario.work.npcs.npc.NPC;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {

    /**
     * Puts the player at x, z at height 64, facing yaw 0 and pitch 0; the returned future is not
     * awaited.
     */
    private void moveSteve(double x, double z) {
        steve.teleportAsync(new Location(steve.getWorld(), x, 64, z, 0, 0));
    }

    /**
     * Reads the custom name as plain text, dropping colour and formatting, so it can be compared
     * with a bare string.
     */
    private static String name(Entity entity) {
        return PlainTextComponentSerializer.plainText().serialize(entity.customName());
    }

    @Test
    void createTakesATypeAndRefusesTakenNamesUnknownTypesAndTheConsole() throws Exception {
        // With a type given, the NPC is that entity, its row stores the type in upper case, and
        // the creator's selection switches to it.
        assertTrue(steve("npc create Ann villager").contains("Created NPC 'Ann' (VILLAGER) and selected it!"));
        assertInstanceOf(Villager.class, entity("Ann"));
        assertEquals("VILLAGER", row("Ann").get("entity_type"));
        assertEquals("Ann", plugin.getSelectedNPC(steve));

        // The taken-name check ignores case, so "ann" collides with "Ann".
        assertTrue(steve("npc create ann").contains("[Steve] An NPC with that name already exists!"));
        assertTrue(steve("npc create Zed dragonfly").contains("[Steve] Invalid entity type!"));
        assertTrue(console("npc create Nobody").contains("[CONSOLE] Only players can execute this command!"));
        // Neither refused create leaves a row behind, so the checks run before anything is stored.
        assertNull(row("Zed"));
        assertNull(row("Nobody"));
    }

    @Test
    void typeReplacesTheEntityKeepingNameFlagsAndActions() throws Exception {
        // No type is given, so Bob is a Mannequin by default; the invulnerable toggle flips its
        // default of true to false, giving a non-default flag to check after the swap.
        steve("npc create Bob");
        steve("npc addcommand click console say hi");
        steve("npc invulnerable");
        Entity old = entity("Bob");
        // The player walks away first to show that the new entity takes the old one's location,
        // not the player's.
        moveSteve(40, 40);

        assertTrue(steve("npc type zombie").contains("Changed NPC 'Bob' type to ZOMBIE!"));
        Zombie bob = assertInstanceOf(Zombie.class, entity("Bob"));
        // The old entity is removed rather than changed, and the command reaches the new entity
        // through NPC.getNPC.
        assertFalse(old.isValid());
        assertEquals(old.getLocation().toString(), bob.getLocation().toString());
        assertEquals("Bob", name(bob));
        assertFalse(bob.isInvulnerable());
        assertEquals(1, NPC.getNPC(bob).getCommands().size());
        assertEquals("ZOMBIE", row("Bob").get("entity_type"));
    }

    @Test
    void selectFindsByNameOrNearestWithin100BlocksAndNearAnywhere() {
        steve("npc create Bob");
        steve("npc create Ann");
        // Both NPCs stand near 0.5, 0.5, so at x 150 they are about 149.5 blocks off: select
        // without a name finds none within 100 blocks, while near has no such limit.
        moveSteve(150, 0);
        assertTrue(steve("npc select").contains("No NPCs found within a 100-block radius!"));
        assertTrue(steve("npc near").contains("Selected nearest NPC '"));
        // Lookup by name ignores case and also makes the found NPC the selection.
        assertTrue(steve("npc select bob").contains("Selected NPC 'Bob'!"));
        assertEquals("Bob", plugin.getSelectedNPC(steve));
        assertTrue(steve("npc select Nobody").contains("No NPC found with the name 'Nobody'!"));

        // Worked distances: from 45, 45 to Zed at 50, 50 is about 7.1 blocks, while Bob and Ann at
        // 0.5, 0.5 are about 62.9 blocks away, so Zed is picked.
        moveSteve(50, 50);
        steve("npc create Zed");
        moveSteve(45, 45);
        assertTrue(steve("npc select").contains("Selected closest NPC 'Zed'!"));
    }

    @Test
    void renameMovesEntityRowSelectionAndActionsAndRefusesATakenName() throws Exception {
        steve("npc create Ann");
        steve("npc create Bob");
        // The message goes to Bob, the selection left by the second create.
        steve("npc sendmessage click hi");

        // One rename must update four places together: the entity's custom name, the row's key,
        // the player's selection and the NPC's in-memory messages.
        assertTrue(steve("npc rename Robert").contains("Renamed NPC from 'Bob' to 'Robert'!"));
        assertEquals("Robert", name(entity("Robert")));
        assertNull(entity("Bob"));
        assertNull(row("Bob"));
        assertTrue(row("Robert").get("message").toString().contains("hi"));
        assertEquals("Robert", plugin.getSelectedNPC(steve));
        assertEquals(1, NPC.getNPC(entity("Robert")).getMessages().size());

        // A clash with an existing name is refused whatever its case, and the selection stays on
        // Robert.
        assertTrue(steve("npc rename ann").contains("An NPC with the name 'ann' already exists!"));
        assertEquals("Robert", plugin.getSelectedNPC(steve));
    }

    @Test
    void removeDeletesEntityRowAndSelectionOnly() throws Exception {
        // Ann and Bob are made on the same spot, so removal must go by name and not by place.
        steve("npc create Ann");
        steve("npc create Bob");
        Entity bob = entity("Bob");

        assertTrue(steve("npc remove Bob").contains("Removed NPC 'Bob'!"));
        assertFalse(bob.isValid());
        assertNull(row("Bob"));
        // Removing the selected NPC clears the selection rather than moving it to another NPC.
        assertNull(plugin.getSelectedNPC(steve));
        assertTrue(entity("Ann").isValid(), "the NPC on the same spot stays");

        assertTrue(steve("npc remove Nobody").contains("That NPC does not exist!"));
    }

    @Test
    void skinTakesAnOnlineOrKnownPlayersProfileOnMannequinsOnly() throws Exception {
        // Alex joins once and the restart takes that player away, so Alex's profile is known to
        // the server but Alex is not online; steve joins the new server.
        player("Alex");
        restart();
        steve("npc create Bob");
        Mannequin bob = (Mannequin) entity("Bob");

        // An online player's profile is applied at once and confirmed in the command's own output.
        assertTrue(steve("npc skin Steve").contains("Applied skin 'Steve' to NPC 'Bob'!"));
        assertEquals("Steve", bob.getProfile().name());

        // The skin is not yet applied when the command returns, so the test ticks and polls until
        // the Mannequin's profile name changes, for about three seconds at most.
        steve("npc skin Alex");
        waitFor(() -> "Alex".equals(bob.getProfile().name()));
        assertEquals("Alex", row("Bob").get("skin"));

        // An unknown name only logs a warning; nothing is asserted about Bob's skin afterwards.
        steve("npc skin Nobody");
        waitFor(() -> output.contains("[NPCS] WARNING: Couldn't find profile with name: Nobody"));

        // Creating Ann selects her, so the skin command now targets a villager.
        steve("npc create Ann villager");
        assertTrue(steve("npc skin Steve").contains("Skins can only be applied to Mannequin NPCs!"));
    }

    @Test
    void commandsGetIdsAndAreRenumberedWhenOneIsRemoved() throws Exception {
        steve("npc create Bob");
        // IDs are positions in the NPC's command list, counted from 0 in the order the commands
        // were added.
        assertTrue(steve("npc addcommand click console say one").contains("Added command to NPC 'Bob' with ID: 0!"));
        assertTrue(steve("npc addcommand left_click player say two").contains("with ID: 1!"));

        // Removing ID 0 shifts the other command down to ID 0; the stored column keeps one
        // trigger~~DELIM~~content entry, with the executor in square brackets before the command.
        assertTrue(steve("npc removecommand 0").contains("Removed command ID 0 from NPC 'Bob'!"));
        assertEquals("left_click~~DELIM~~[player] say two", row("Bob").get("command"));
        assertEquals(List.of(new me.meldario.work.npcs.database.DatabaseManager.ActionEntry(0, "left_click", "[player] say two")),
                plugin.getDatabaseManager().getNPCActions("Bob", "command"));
        // A name before the ID targets that NPC; ID 1 no longer exists after the shift.
        assertTrue(steve("npc removecommand Bob 1").contains("Could not find a command with ID 1!"));
        assertTrue(steve("npc removecommand Bob 0").contains("Removed command ID 0"));
        // After both removals the in-memory list is empty as well as the row.
        assertTrue(NPC.getNPC(entity("Bob")).getCommands().isEmpty());
    }

    @Test
    void messagesGetIdsAndAreRenumberedWhenOneIsRemoved() throws Exception {
        steve("npc create Bob");
        // sendmessage and message both add messages and share one ID sequence.
        assertTrue(steve("npc sendmessage click <red>one").contains("Added message to NPC 'Bob' with ID: 0!"));
        assertTrue(steve("npc message right_click two").contains("Added message to NPC 'Bob' with ID: 1!"));

        // Same renumbering as for commands: after ID 0 goes, "two" is the only entry and holds ID
        // 0, so ID 1 is not found.
        assertTrue(steve("npc removemessage Bob 0").contains("Removed message ID 0 from NPC 'Bob'!"));
        assertEquals("right_click~~DELIM~~two", row("Bob").get("message"));
        assertTrue(steve("npc removemessage 1").contains("Could not find a message with ID 1!"));
    }

    @Test
    void togglesChangeEntityAndRowAndImmovableNeedsALivingEntity() throws Exception {
        steve("npc create Bob");
        Mannequin bob = (Mannequin) entity("Bob");
        // Each toggle flips the current value and reports the new one, so the defaults are gravity
        // on, immovable off and invulnerable on.
        assertTrue(steve("npc gravity").contains("Toggled gravity to false for NPC 'Bob'!"));
        assertTrue(steve("npc immovable").contains("Toggled immovable to true for NPC 'Bob'!"));
        assertTrue(steve("npc invulnerable").contains("Toggled invulnerable to false for NPC 'Bob'!"));
        assertFalse(bob.hasGravity());
        assertTrue(bob.isImmovable());
        assertFalse(bob.isInvulnerable());
        // The row keeps these flags as the integers 0 and 1.
        assertEquals(List.of(0, 1, 0), List.of(row("Bob").get("gravity"), row("Bob").get("immovable"), row("Bob").get("invulnerable")));

        steve("npc create Zed zombie");
        // For a zombie, immovable also turns off its AI and its collision.
        steve("npc immovable");
        LivingEntity zed = (LivingEntity) entity("Zed");
        assertFalse(zed.hasAI());
        assertFalse(zed.isCollidable());
        assertEquals(1, row("Zed").get("immovable"));

        // A text display is not a living entity, so immovable is refused for it.
        steve("npc create Sign text_display");
        assertTrue(steve("npc immovable").contains("This entity type does not support immovable state!"));
    }

    @Test
    void copyMakesASecondNpcWithTheSameSetupAndEachActionOnce() throws Exception {
        steve("npc create Bob villager");
        steve("npc addcommand click console say hi");
        steve("npc sendmessage right_click hello");
        steve("npc gravity");
        // Gravity off and look-at on give the copy non-default state to carry over.
        steve("npc lookatme");
        moveSteve(8, 8);

        assertTrue(steve("npc copy Bob2").contains("Copied NPC 'Bob' to 'Bob2'!"));
        Entity copy = entity("Bob2");
        assertInstanceOf(Villager.class, copy);
        // x 8 is the player's spot, so the copy is placed where the player stands, not on Bob.
        assertEquals(8, copy.getLocation().getX());
        assertFalse(copy.hasGravity());
        assertEquals(1, row("Bob2").get("look_at_me"));
        // Each action appears once in the copy's row and list, not doubled.
        assertEquals("click~~DELIM~~[console] say hi", row("Bob2").get("command"));
        assertEquals("right_click~~DELIM~~hello", row("Bob2").get("message"));
        assertEquals(1, NPC.getNPC(copy).getCommands().size());
        // The copy becomes the player's selection.
        assertEquals("Bob2", plugin.getSelectedNPC(steve));
    }

    @Test
    void teleportTakesThePlayerAndTphereBringsTheNpcForGood() throws Exception {
        steve("npc create Bob");
        moveSteve(10, 10);
        // The NPC stands at x 0.5, where it was made, so the player lands there.
        assertTrue(steve("npc teleport").contains("Teleported to NPC 'Bob'!"));
        assertEquals(0.5, steve.getLocation().getX());

        moveSteve(30, 30);
        assertTrue(steve("npc tphere").contains("Teleported NPC 'Bob' to you!"));
        // tphere moves the NPC to the player's exact x of 30 and writes it to the row too.
        assertEquals(30.0, entity("Bob").getLocation().getX());
        assertEquals(30.0, row("Bob").get("x"));

        // Changing the type respawns the NPC from its stored record, so x 30 here shows tphere
        // updated that record as well.
        steve("npc type villager");
        assertEquals(30.0, entity("Bob").getLocation().getX(), "the registry record moved too");
    }

    @Test
    void lookAtMeTurnsTheNpcToTheNearestPlayerWithin16Blocks() throws Exception {
        steve("npc create Bob zombie");
        // At x -29.5 the player is 30 blocks from the zombie at 0.5, beyond the 16-block reach, so
        // the yaw stays 0.
        moveSteve(-29.5, 0.5);
        assertTrue(steve("npc lookatme").contains("Enabled continuous look-at for NPC 'Bob'!"));
        assertEquals(1, row("Bob").get("look_at_me"));
        assertEquals(0, entity("Bob").getLocation().getYaw(), "a player 30 blocks away is not tracked");

        // Now the player is 5 blocks along +x; in Minecraft yaw 0 faces +z, 90 faces -x and 270
        // faces +x, and the turn must happen within two ticks.
        moveSteve(5.5, 0.5);
        tick(2);
        assertEquals(270, entity("Bob").getLocation().getYaw(), 0.01);

        assertTrue(steve("npc lookatme").contains("Disabled continuous look-at for NPC 'Bob'!"));
        assertEquals(0, row("Bob").get("look_at_me"));
    }

    @Test
    void listShowsEachNpcWithItsPlace() {
        // The console may list NPCs, unlike create.
        assertTrue(console("npc list").contains("[CONSOLE] There are no registered NPCs."));
        steve("npc create Bob");
        String list = console("npc list");
        assertTrue(list.contains("--- Registered NPCs (1) ---"), list);
        // Each entry shows the world name and the x, y, z of the NPC.
        assertTrue(list.contains("• Bob - [world, 0.5, 64.0, 0.5]"), list);
    }

    @Test
    void reloadSavesEntityStateAndRespawnsFromTheDatabase() throws Exception {
        steve("npc create Bob");
        Entity old = entity("Bob");
        // The entity is moved to y 70 without any command, so only the live entity holds the new
        // height.
        old.teleportAsync(new Location(old.getWorld(), 3, 70, 3, 0, 0));

        // Reload writes the live position back to the row and spawns a new entity from the
        // database, which is why the old one is invalid and the new one stands at y 70.
        assertTrue(steve("npc reload").contains("NPC data reloaded successfully!"));
        tick(2);
        assertFalse(old.isValid());
        assertNotSame(old, entity("Bob"));
        assertEquals(70.0, entity("Bob").getLocation().getY());
        assertEquals(70.0, row("Bob").get("y"));
    }

    @Test
    void tabCompletionOffersPlayersNpcsTypesActionsExecutorsExamplesAndMigrators() {
        steve("npc create Bob");
        player("Alex");
        // After create, the next argument offers online player names that match the prefix.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "npc create A"));
        assertEquals(List.of("Bob"), server.tabComplete(steve, "npc select b"));
        assertEquals(List.of("VILLAGER"), server.tabComplete(steve, "npc create Zed vil"));
        // For type, the prefix matches both a capitalised and an upper-case form, and both are
        // offered in that order.
        assertEquals(List.of("Mannequin", "MANNEQUIN"), server.tabComplete(steve, "npc type man"));
        assertEquals(List.of("right_click"), server.tabComplete(steve, "npc addcommand r"));
        assertEquals(List.of("console"), server.tabComplete(steve, "npc addcommand click c"));
        // After the executor, example commands that start with the typed prefix are offered.
        assertEquals(List.of("spawn", "say Hello!"), server.tabComplete(steve, "npc addcommand click console s"));
        assertEquals(List.of("fancynpcs", "fancynpcs-file"), server.tabComplete(steve, "npc migrate f"));
    }

    @Test
    void playersWithoutOpCannotUseNpcAtAll() {
        Player alex = player("Alex");
        // With op removed, the command is reported as unknown, its output carries nothing of the
        // plugin's, and tab completion offers nothing.
        alex.setOp(false);
        String answer = run(alex, "npc list");
        assertTrue(answer.contains("[Alex] Unknown or incomplete command"), answer);
        assertFalse(answer.contains("NPCs"));
        assertTrue(server.tabComplete(alex, "npc ").isEmpty());
    }

    @Test
    void aQuotedNameMayHoldASpace() throws Exception {
        // Double quotes let a name hold a space; the quotes are not kept in the name.
        assertTrue(steve("npc create \"Old Bob\"").contains("Created NPC 'Old Bob' (MANNEQUIN)"));
        assertEquals("Old Bob", name(entity("Old Bob")));
        // select takes the name unquoted across two words and ignores case.
        assertTrue(steve("npc select old bob").contains("Selected NPC 'Old Bob'!"));
    }

    @Test
    void parseTextRendersMiniMessageLegacyCodesAndJson() {
        // Each row holds input text, expected plain text and the expected JSON colour name; the
        // inputs cover MiniMessage tags, & codes, § codes and JSON component text.
        for (String[] text : new String[][] {{"<green>Hello <bold>there", "Hello there", "green"}, {"&cRed &lbold", "Red bold", "red"},
                {"§6Gold", "Gold", "gold"}, {"{\"text\":\"Json\",\"color\":\"aqua\"}", "Json", "aqua"}}) {
            var component = NPCS.parseText(text[0]);
            assertEquals(text[1], PlainTextComponentSerializer.plainText().serialize(component));
            // The colour is checked in the Gson form, since plain text drops it.
            assertTrue(GsonComponentSerializer.gson().serialize(component).contains("\"color\":\"" + text[2] + "\""), text[0]);
        }
    }

    @Test
    void olderStoredActionsAreStillRead() throws Exception {
        steve("npc create Bob");
        // Writes the command column straight through the database manager in an older layout,
        // where a type and its content are split by <|> and entries by <SPLIT>.
        plugin.getDatabaseManager().saveNPCData("Bob", null, null, "Bob", "LEFT_CLICK",
                "CLICK<|>[console] say <player><SPLIT>[player] spawn", null, true, true, false, false, "MANNEQUIN");
        var actions = plugin.getDatabaseManager().getNPCActions("Bob", "command");
        assertEquals(2, actions.size());
        assertEquals("CLICK", actions.get(0).actionType());
        assertEquals("[console] say <player>", actions.get(0).content());
        // The entry with no type of its own comes back with LEFT_CLICK, the type passed alongside
        // the older string.
        assertEquals("LEFT_CLICK", actions.get(1).actionType());
        assertEquals("[player] spawn", actions.get(1).content());
    }
}
