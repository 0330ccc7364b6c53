/*
 * Keeps a static registry that ties each Bukkit entity to an NPC wrapper holding its name, command
 * and message action lists, and database record. Static methods add, look up, remove and clear
 * registry entries, while instance accessors carry the per-NPC data.
 */
package me.meldario.work.npcs.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.meldario.work.npcs.database.DatabaseManager;

import org.bukkit.entity.Entity;

public class NPC {
    /**
     * Holds one NPC per entity, so adding a second NPC for the same entity replaces the first.
     */
    private static final Map<Entity, NPC> npcs = new HashMap<>();

    private final Entity entity;
    private String name;
    private List<DatabaseManager.ActionEntry> commands = new ArrayList<>();
    private List<DatabaseManager.ActionEntry> messages = new ArrayList<>();
    private DatabaseManager.NPCRecord record;

    public NPC(Entity entity) {
        this.entity = entity;
    }

    public static Map<Entity, NPC> getNpcs() {
        // Returns the live map, so changes callers make here alter the registry itself.
        return npcs;
    }

    public static NPC getNPC(Entity entity) { return npcs.get(entity); }

    public static void addNPC(NPC npc) {
        // NPCs that are null or have no entity are skipped without error.
        if (npc != null && npc.getEntity() != null) npcs.put(npc.getEntity(), npc);
    }

    public static void removeNPC(Entity entity) {
        if (entity != null) npcs.remove(entity);
    }

    public static void clearAll() {
        npcs.clear();
    }

    public Entity getEntity() { return entity; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<DatabaseManager.ActionEntry> getCommands() { return commands; }
    /**
     * Stores the given list itself, but replaces null with an empty list so getCommands never
     * returns null; setMessages below does the same.
     */
    public void setCommands(List<DatabaseManager.ActionEntry> commands) { this.commands = commands != null ? commands : new ArrayList<>(); }
    public List<DatabaseManager.ActionEntry> getMessages() { return messages; }
    public void setMessages(List<DatabaseManager.ActionEntry> messages) { this.messages = messages != null ? messages : new ArrayList<>(); }
    public DatabaseManager.NPCRecord getRecord() { return record; }
    public void setRecord(DatabaseManager.NPCRecord record) { this.record = record; }
}
