/*
 * Runs the /npc migrate subcommand against each registered migrator and checks the rows and
 * entities it leaves. Two migrators read save files, which place copies into the server's plugins
 * folder either from a test resource under /migrate or from inline YAML. The other two read the
 * live Citizens and FancyNpcs plugins, which the tests enable and fill through those plugins'
 * APIs. Across the tests each source's click kinds map onto RIGHT_CLICK, LEFT_CLICK or CLICK, and
 * each command gets a [console] or [player] prefix.
 */
package me.meldario.work.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.actions.NpcAction;
import de.oliver.fancynpcs.api.skins.SkinData;

import host.ConsoleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.meldario.work.npcs.migrator.Migrator;

import net.citizensnpcs.api.CitizensPlugin;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.CommandTrait;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;

class MigrateTest extends ServerTest {

    /**
     * When text is null, the content comes from the classpath resource at the same relative path
     * under /migrate; parent folders are made first.
     */
    private void place(String source, String text) throws Exception {
        File file = new File(server.getPluginsFolder(), source);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text != null ? text : new String(getClass().getResourceAsStream("/migrate/" + source).readAllBytes()));
    }

    /**
     * A spot in the player's world at height 64, facing yaw 0 and pitch 0.
     */
    private Location at(double x, double z) {
        return new Location(steve.getWorld(), x, 64, z, 0, 0);
    }

    @Test
    void migrateListsTheMigratorsRefusesUnknownOnesAndRunsOnesOtherPluginsRegister() {
        String list = console("npc migrate");
        // The built-in migrators are listed in this order before the usage line, each line
        // carrying the console prefix.
        assertTrue(list.contains("• citizens\n[CONSOLE] • citizens-file\n[CONSOLE] • fancynpcs\n[CONSOLE] • fancynpcs-file\n[CONSOLE] Usage: /npc migrate <migrator>"), list);
        String unknown = console("npc migrate nosuch");
        assertTrue(unknown.contains("Unknown migrator 'nosuch'.\n[CONSOLE] Available migrators: citizens, citizens-file, fancynpcs, fancynpcs-file"), unknown);

        // Migrators from other code register through the registry; this anonymous one returns
        // success with a count and a message.
        plugin.getMigratorRegistry().register(new Migrator("Mine") {
            @Override
            public MigrationResult migrate(NPCS npcs) {
                return MigrationResult.success(7, "Moved 7 NPCs over!");
            }
        });
        assertTrue(console("npc migrate").contains("• Mine"));
        // Looked up as "mine" though registered as "Mine", so names match without regard to case,
        // and the result's message goes to the sender.
        assertTrue(console("npc migrate mine").contains("[CONSOLE] Moved 7 NPCs over!"));
    }

    @Test
    void citizensFileMigratesEachNpcWithItsPlaceTypeSkinTraitsAndCommands() throws Exception {
        place("Citizens/saves.yml", null);
        String answer = console("npc migrate citizens-file");
        // The NPC lacking a location section is skipped with a warning, and the remaining three
        // are counted.
        assertTrue(answer.contains("[NPCS] WARNING: Skipping Citizens NPC 3 (Lost): Missing 'location' section."), answer);
        assertTrue(answer.contains("[CONSOLE] Successfully migrated 3 Citizens NPCs from saves.yml!"), answer);

        var guard = row("Guard");
        // Guard's checked values are type, world, x, z, yaw, skin name, look-at on and gravity
        // off.
        assertEquals(List.of("MANNEQUIN", "world", 10.5, -3.5, 90.0, "Notch", 1, 0), List.of(guard.get("entity_type"), guard.get("world"),
                guard.get("x"), guard.get("z"), guard.get("yaw"), guard.get("skin"), guard.get("look_at_me"), guard.get("gravity")));
        // Commands keep their file order, each stored as TRIGGER~~DELIM~~[executor] command and
        // joined by ~~SPLIT~~.
        assertEquals("RIGHT_CLICK~~DELIM~~[console] say hello <player>~~SPLIT~~LEFT_CLICK~~DELIM~~[player] spawn~~SPLIT~~CLICK~~DELIM~~[player] me waves",
                guard.get("command"));
        assertEquals(List.of("VILLAGER", "Jeb_", 40.0), List.of(row("Smith").get("entity_type"), row("Smith").get("skin"), row("Smith").get("x")));
        assertEquals(List.of("world", "Dinnerbone"), List.of(row("Wanderer").get("world"), row("Wanderer").get("skin")));
        assertNull(row("Lost"));

        tick(2);
        assertInstanceOf(Mannequin.class, entity("Guard"));
        assertInstanceOf(Villager.class, entity("Smith"));
        int from = output.size();
        // The migrated command works: a right click runs it as the console with <player> filled
        // in.
        ConsoleHost.rightClick(steve, entity("Guard"));
        tick(2);
        assertTrue(output.subList(from, output.size()).contains("CONSOLE issued server command: /say hello Steve"));
    }

    @Test
    void citizensFileReadsTheListFormAndSaysWhenThereIsNothingToRead() throws Exception {
        // With no file the migrator says so, and an empty npc map gives its own message.
        assertTrue(console("npc migrate citizens-file").contains("[CONSOLE] Citizens/saves.yml file could not be found!"));
        place("Citizens/saves.yml", "npc: {}\n");
        assertTrue(console("npc migrate citizens-file").contains("[CONSOLE] No NPCs found in Citizens saves.yml"));

        // Here npc is a YAML list rather than a map, holding one NPC with a type, a location and
        // one command.
        place("Citizens/saves.yml", """
                npc:
                - name: Listed
                  traits:
                    type: ZOMBIE
                    location: {world: world, x: 5, y: 64, z: 6}
                    commandtrait:
                      commands:
                      - {command: say boo, hand: LEFT, player: false}
                """);
        assertTrue(console("npc migrate citizens-file").contains("Successfully migrated 1 Citizens NPCs from saves.yml!"));
        // hand LEFT becomes LEFT_CLICK, and player: false makes it a console command.
        assertEquals("LEFT_CLICK~~DELIM~~[console] say boo", row("Listed").get("command"));
        tick(2);
        assertInstanceOf(Zombie.class, entity("Listed"));
    }

    @Test
    void fancyNpcsFileMigratesEachNpcWithItsActionsInOrder() throws Exception {
        assertTrue(console("npc migrate fancynpcs-file").contains("[CONSOLE] FancyNpcs/npcs.yml file could not be found!"));
        place("FancyNpcs/npcs.yml", null);
        String answer = console("npc migrate fancynpcs-file");
        // The unsupported play_sound action is skipped with a warning, while its NPC still
        // migrates.
        assertTrue(answer.contains("[NPCS] WARNING: Skipping unsupported FancyNpcs action 'play_sound' on NPC 'Merchant'."), answer);
        assertTrue(answer.contains("Successfully migrated 2 FancyNpcs NPCs from npcs.yml!"), answer);

        var merchant = row("Merchant");
        assertEquals(List.of("MANNEQUIN", 3.0, 180.0, "Steve", 1), List.of(merchant.get("entity_type"), merchant.get("x"), merchant.get("yaw"),
                merchant.get("skin"), merchant.get("look_at_me")));
        // Both right-click commands are stored in the order the file gives them.
        assertEquals("RIGHT_CLICK~~DELIM~~[player] shop~~SPLIT~~RIGHT_CLICK~~DELIM~~[console] say sold to <player>", merchant.get("command"));
        assertEquals("CLICK~~DELIM~~<gold>Welcome!", merchant.get("message"));
        // Grumpy's skin is its own name, and its left-click message keeps the & code as written.
        assertEquals(List.of("ZOMBIE", "Grumpy", "LEFT_CLICK~~DELIM~~&cHey!"),
                List.of(row("Grumpy").get("entity_type"), row("Grumpy").get("skin"), row("Grumpy").get("message")));
        tick(2);
        assertInstanceOf(Zombie.class, entity("Grumpy"));
    }

    @Test
    void citizensMigratesTheLivePluginsNpcsThroughItsApi() throws Exception {
        // Without the plugin enabled, the migrator refuses.
        assertTrue(console("npc migrate citizens").contains("[CONSOLE] Citizens plugin is not active."));
        CitizensPlugin citizens = new CitizensPlugin();
        server.enablePlugin(citizens, new PluginDescriptionFile("Citizens", "stand-in", CitizensPlugin.class.getName()));
        NPC guard = citizens.getNPCRegistry().createNPC(EntityType.VILLAGER, "Guard", at(10, 10));
        guard.addTrait(new SkinTrait("Notch"));
        guard.addTrait(new LookClose(true));
        guard.addTrait(new Gravity(false));
        CommandTrait commands = new CommandTrait();
        // Hand BOTH, player false and a leading slash: expected as a console CLICK command with
        // the slash stripped.
        commands.addCommand(new CommandTrait.NPCCommand("/say hi <player>", CommandTrait.Hand.BOTH, false));
        // SHIFT_LEFT with player true is expected as a LEFT_CLICK player command.
        commands.addCommand(new CommandTrait.NPCCommand("spawn", CommandTrait.Hand.SHIFT_LEFT, true));
        guard.addTrait(commands);
        // A PLAYER-type NPC comes out as a Mannequin.
        NPC miller = citizens.getNPCRegistry().createNPC(EntityType.PLAYER, "Miller", new Location(steve.getWorld(), 7, 64, -7, 90, 0));
        CommandTrait millerCommands = new CommandTrait();
        millerCommands.addCommand(new CommandTrait.NPCCommand("say flour", CommandTrait.Hand.RIGHT, false));
        miller.addTrait(millerCommands);

        assertTrue(console("npc migrate citizens").contains("[CONSOLE] Successfully migrated 2 Citizens NPCs!"));
        var row = row("Guard");
        assertEquals(List.of("VILLAGER", 10.0, "Notch", 1, 0), List.of(row.get("entity_type"), row.get("x"), row.get("skin"),
                row.get("look_at_me"), row.get("gravity")));
        assertEquals("CLICK~~DELIM~~[console] say hi <player>~~SPLIT~~LEFT_CLICK~~DELIM~~[player] spawn", row.get("command"));
        assertEquals("MANNEQUIN", row("Miller").get("entity_type"));
        tick(2);
        Mannequin mannequin = assertInstanceOf(Mannequin.class, entity("Miller"));
        // The Mannequin keeps the source's x, z, yaw 90 and name.
        assertEquals(List.of(7.0, -7.0, 90.0f, "Miller"), List.of(mannequin.getLocation().getX(), mannequin.getLocation().getZ(),
                mannequin.getLocation().getYaw(), PlainTextComponentSerializer.plainText().serialize(mannequin.customName())));
        int from = output.size();
        // Hand RIGHT fires on a right click, as the console since player is false.
        ConsoleHost.rightClick(steve, mannequin);
        tick(2);
        assertTrue(output.subList(from, output.size()).contains("CONSOLE issued server command: /say flour"));
    }

    @Test
    void fancyNpcsMigratesTheLivePluginsNpcsThroughItsApi() throws Exception {
        assertTrue(console("npc migrate fancynpcs").contains("[CONSOLE] FancyNpcs plugin is not active."));
        FancyNpcsPlugin fancy = new FancyNpcsPlugin();
        server.enablePlugin(fancy, new PluginDescriptionFile("FancyNpcs", "stand-in", FancyNpcsPlugin.class.getName()));
        NpcData data = new NpcData("Merchant", at(3, 3));
        data.setSkinData(new SkinData("Alex"));
        data.setTurnToPlayer(true);
        // A RIGHT_CLICK console command with a leading slash, an ANY_CLICK message, and a
        // CUSTOM-trigger message that is not expected in the result.
        data.addAction(ActionTrigger.RIGHT_CLICK, 0, new NpcAction("console_command"), "/say sold");
        data.addAction(ActionTrigger.ANY_CLICK, 0, new NpcAction("message"), "Welcome!");
        data.addAction(ActionTrigger.CUSTOM, 0, new NpcAction("message"), "never");
        fancy.getNpcManager().registerNpc(new Npc(data));
        NpcData zombie = new NpcData("Grumpy", at(-3, 3));
        zombie.setType(EntityType.ZOMBIE);
        fancy.getNpcManager().registerNpc(new Npc(zombie));

        assertTrue(console("npc migrate fancynpcs").contains("[CONSOLE] Successfully migrated 2 FancyNpcs NPCs!"));
        var row = row("Merchant");
        // The type defaults to Mannequin, the slash is dropped, ANY_CLICK becomes CLICK, and the
        // CUSTOM action leaves no entry in the message column.
        assertEquals(List.of("MANNEQUIN", "Alex", 1, "RIGHT_CLICK~~DELIM~~[console] say sold", "CLICK~~DELIM~~Welcome!"),
                List.of(row.get("entity_type"), row.get("skin"), row.get("look_at_me"), row.get("command"), row.get("message")));
        assertEquals("ZOMBIE", row("Grumpy").get("entity_type"));
    }
}
