/*
 * Checks, on the server that ServerTest sets up, that the plugin is enabled under the name NPCS,
 * that the help guide reaches the console as plain text, and that a player's create command spawns
 * a named mannequin where the player stands and stores a matching row.
 */
package me.meldario.work.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;

class SmokeTest extends ServerTest {

    @Test
    void loadsFromPluginYmlPrintsTheGuideAndCreatesAnNpc() throws Exception {
        assertTrue(plugin.isEnabled());
        assertEquals("NPCS", plugin.getDescription().getName());

        String help = console("npc help");
        assertTrue(help.contains("[CONSOLE] === NPCS COMMAND GUIDE ==="), help);
        assertTrue(help.contains("• /npc copy <newName> - Duplicates selected NPC at your location."), help);
        // Tags such as <gradient> or <gray> must not show up raw, so the guide has to be rendered
        // before it reaches the console.
        assertFalse(help.contains("<gradient") || help.contains("<gray>"), help);

        assertTrue(steve("npc create Bob").contains("[Steve] Created NPC 'Bob' (MANNEQUIN) and selected it!"));
        Mannequin bob = assertInstanceOf(Mannequin.class, entity("Bob"));
        assertEquals("Bob", PlainTextComponentSerializer.plainText().serialize(bob.customName()));
        // Comparing the toString forms checks world, coordinates, yaw and pitch together.
        assertEquals(steve.getLocation().toString(), bob.getLocation().toString());
        assertEquals("MANNEQUIN", row("Bob").get("entity_type"));
        // The stored uuid must equal the live entity's, which ties the row to this mannequin.
        assertEquals(bob.getUniqueId().toString(), row("Bob").get("uuid"));
    }
}
