/*
 * Keeps named NPC entities spawned from database records, lets players manage them through one
 * command tree, and turns some NPCs toward nearby players every tick. Shared maps hold live
 * entities and their latest records by name, each player's selected NPC, and the names with
 * look-at enabled. Most commands resolve the selection through findEntityEntry, change the entity
 * on its scheduler, write the full row with dbManager.saveNPCData, then call reloadSingleNPCFromDB
 * so the cached record and NPC wrapper follow the database. The run* helpers pick Folia's region,
 * entity or global schedulers when that server class exists, and the Bukkit scheduler otherwise.
 */
package me.meldario.work.npcs;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.entity.LookAnchor;
import io.papermc.paper.math.Position;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import me.meldario.work.npcs.database.DatabaseManager;
import me.meldario.work.npcs.database.DatabaseManager.ActionEntry;
import me.meldario.work.npcs.database.DatabaseManager.NPCRecord;
import me.meldario.work.npcs.listener.NPCActionListener;
import me.meldario.work.npcs.listener.NPCDeathListener;
import me.meldario.work.npcs.listener.NPCPersistenceListener;
import me.meldario.work.npcs.listener.NPCProtectionListener;
import me.meldario.work.npcs.migrator.CitizensFileMigrator;
import me.meldario.work.npcs.migrator.CitizensMigrator;
import me.meldario.work.npcs.migrator.FancyNpcsFileMigrator;
import me.meldario.work.npcs.migrator.FancyNpcsMigrator;
import me.meldario.work.npcs.migrator.Migrator;
import me.meldario.work.npcs.migrator.MigratorRegistry;
import me.meldario.work.npcs.npc.NPC;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Plugin entry point; the static accessors let code without a plugin reference reach this instance
 * and the detected server type.
 */
public final class NPCS extends JavaPlugin {

    /**
     * Set in both onLoad and onEnable and nulled at the end of onDisable, so getInstance returns
     * null before load and after shutdown.
     */
    private static NPCS instance;
    /**
     * Computed once when the class initializes; every run* helper branches on it, so the scheduler
     * family never changes while the server runs.
     */
    private static final boolean IS_FOLIA = checkForFolia();

    /**
     * Live entity per NPC name, keyed by the name exactly as stored; lookups with other casing or
     * formatting go through findEntityEntry. A concurrent map, because under Folia the scheduled
     * tasks that read and write it may run on separate region threads.
     */
    private final Map<String, Entity> entities = new ConcurrentHashMap<>();
    /**
     * Latest record per NPC name, including NPCs whose world is missing and that were therefore
     * never spawned. Changes replace the entry with a new NPCRecord built from the old one's
     * fields rather than editing it.
     */
    private final Map<String, NPCRecord> npcRegistry = new ConcurrentHashMap<>();
    /**
     * Maps a player's UUID to the NPC name that selection-based commands act on. Names are not
     * checked until a command uses them, and loadPersistentNPCs leaves this map intact, so
     * selections survive a reload.
     */
    private final Map<UUID, String> selectedNPCs = new ConcurrentHashMap<>();
    /**
     * Used as a set: a key's presence means look-at is on, and every value put is true.
     * tickLookAtTask reads only the keys, and the save paths persist containsKey as the lookAtMe
     * flag.
     */
    private final Map<String, Boolean> lookAtMeMap = new ConcurrentHashMap<>();
    /**
     * Holds the migrators offered by the migrate subcommand; filled once in onEnable.
     */
    private final MigratorRegistry migratorRegistry = new MigratorRegistry();

    /**
     * Null until onEnable, which is why onDisable checks it before closing.
     */
    private DatabaseManager dbManager;

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    private static final GsonComponentSerializer GSON_SERIALIZER = GsonComponentSerializer.gson();

    /**
     * Matches one legacy code: an ampersand or section sign followed by a colour digit, a-f, k-o
     * or r, in any case. "&aHi" and "§LBold" match; "&zHi" does not.
     */
    private static final Pattern COLOR_CODES_PATTERN = Pattern.compile("(?i)[&§][0-9a-fk-or]");
    /**
     * Captures the code letter after an ampersand so parseText can rewrite it with a section sign:
     * "&aHi" becomes "§aHi", the form the legacy serializer reads.
     */
    private static final Pattern AMPERSAND_CODE_PATTERN = Pattern.compile("(?i)&([0-9a-fk-or])");
    /**
     * Removes any angle-bracket span, including an empty "<>", whether or not it is a valid tag:
     * "<red>Bob</red>" becomes "Bob".
     */
    private static final Pattern TAGS_PATTERN = Pattern.compile("<[^>]*>");
    /**
     * Everything outside ASCII letters, digits and underscore; cleanProfileName deletes these so a
     * display name can serve as a profile name.
     */
    private static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");

    /**
     * Count of NPCs migrated since this instance was created, fed to a metrics chart; it lives
     * only in memory and starts at zero each time.
     */
    private int sessionMigratedCitizens = 0;
    /**
     * Incremented only by successful migrations whose migrator name carries the prefix checked in
     * executeMigrate; every other success goes to the counter above.
     */
    private int sessionMigratedFancyNpcs = 0;

    public static NPCS getInstance() {
        return instance;
    }

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Detects Folia by whether its regionized server class can be loaded; on any other server the
     * lookup throws ClassNotFoundException and the result is false.
     */
    private static boolean checkForFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Publishes the instance before onEnable, so code that runs during load can already call
     * getInstance.
     */
    @Override
    public void onLoad() {
        instance = this;
    }

    /**
     * Startup order matters: the database is created and initialized before anything reads it, the
     * NPC load is queued rather than run inline, listeners and the per-tick look-at task come
     * next, and commands are registered through the lifecycle manager.
     */
    @Override
    public void onEnable() {
        instance = this;
        this.dbManager = new DatabaseManager(this);
        dbManager.initialize();

        registerDefaultMigrators();
        // Queued on the global scheduler instead of called here, so loading happens in a scheduler
        // task after enable returns; each spawn inside it is then queued again on its own region.
        runGlobalTask(this::loadPersistentNPCs);

        setupMetrics();

        PluginManager pm = getServer().getPluginManager();
        // NPCPersistenceListener and NPCProtectionListener receive this plugin through their
        // constructors; the other two listeners take no arguments.
        pm.registerEvents(new NPCActionListener(), this);
        pm.registerEvents(new NPCDeathListener(), this);
        pm.registerEvents(new NPCPersistenceListener(this), this);
        pm.registerEvents(new NPCProtectionListener(this), this);

        // Runs tickLookAtTask every tick after a one-tick delay; the task returns at once when no
        // NPC has look-at enabled.
        scheduleGlobalRepeatingTask(this::tickLookAtTask, 1L, 1L);

        LifecycleEventManager<Plugin> manager = this.getLifecycleManager();
        // Paper fires this lifecycle event to collect commands; the handler rebuilds the whole
        // tree and registers it each time it runs.
        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();

            // The root node needs npcs.admin or npcs.use, and each subcommand also needs its own
            // npcs.command node, so both checks must pass. A greedy argument consumes the rest of
            // the input, so arguments that come before others, such as the create name and the
            // removecommand target, use string(), which takes one word or a quoted phrase. rename
            // exposes only the new name, so executeRename always gets a null target. sendmessage
            // and message are two spellings of one handler and permission. removecommand and
            // removemessage accept either an id alone or a target name followed by an id.
            LiteralArgumentBuilder<CommandSourceStack> npcCommandTree = Commands.literal("npcs")
                    .requires(src -> src.getSender().hasPermission("npcs.admin") || src.getSender().hasPermission("npcs.use"))
                    .then(Commands.literal("help")
                            .requires(src -> src.getSender().hasPermission("npcs.command.help"))
                            .executes(ctx -> executeHelp(ctx.getSource())))
                    .then(Commands.literal("create")
                            .requires(src -> src.getSender().hasPermission("npcs.command.create"))
                            .then(Commands.argument("name", StringArgumentType.string())
                                    .suggests(this::suggestOnlinePlayers)
                                    .executes(ctx -> executeCreate(ctx.getSource(), StringArgumentType.getString(ctx, "name"), "MANNEQUIN"))
                                    .then(Commands.argument("entitytype", StringArgumentType.greedyString())
                                            .suggests(this::suggestEntityTypes)
                                            .executes(ctx -> executeCreate(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "entitytype")))))
                            )
                    .then(Commands.literal("type")
                            .requires(src -> src.getSender().hasPermission("npcs.command.type"))
                            .then(Commands.argument("entitytype", StringArgumentType.greedyString())
                                    .suggests(this::suggestEntityTypes)
                                    .executes(ctx -> executeType(ctx.getSource(), StringArgumentType.getString(ctx, "entitytype")))))
                    .then(Commands.literal("select")
                            .requires(src -> src.getSender().hasPermission("npcs.command.select"))
                            .executes(ctx -> executeSelect(ctx.getSource(), null))
                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                    .suggests(this::suggestExistingNPCs)
                                    .executes(ctx -> executeSelect(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                    .then(Commands.literal("rename")
                            .requires(src -> src.getSender().hasPermission("npcs.command.rename"))
                            .then(Commands.argument("newName", StringArgumentType.greedyString())
                                    .executes(ctx -> executeRename(ctx.getSource(), StringArgumentType.getString(ctx, "newName"), null))))
                    .then(Commands.literal("remove")
                            .requires(src -> src.getSender().hasPermission("npcs.command.remove"))
                            .executes(ctx -> executeRemove(ctx.getSource(), null))
                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                    .suggests(this::suggestExistingNPCs)
                                    .executes(ctx -> executeRemove(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                    .then(Commands.literal("skin")
                            .requires(src -> src.getSender().hasPermission("npcs.command.skin"))
                            .then(Commands.argument("skin", StringArgumentType.greedyString())
                                    .suggests(this::suggestOnlinePlayers)
                                    .executes(ctx -> executeSkin(ctx.getSource(), StringArgumentType.getString(ctx, "skin")))))
                    .then(Commands.literal("addcommand")
                            .requires(src -> src.getSender().hasPermission("npcs.command.addcommand"))
                            .then(Commands.argument("action", StringArgumentType.string())
                                    .suggests(this::suggestActions)
                                    .then(Commands.argument("executor", StringArgumentType.string())
                                            .suggests(this::suggestExecutors)
                                            .then(Commands.argument("command", StringArgumentType.greedyString())
                                                    .suggests(this::suggestExampleCommands)
                                                    .executes(ctx -> executeAddCommand(
                                                            ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "action"),
                                                            StringArgumentType.getString(ctx, "executor"),
                                                            StringArgumentType.getString(ctx, "command")))))))
                    .then(Commands.literal("removecommand")
                            .requires(src -> src.getSender().hasPermission("npcs.command.removecommand"))
                            .then(Commands.argument("commandId", IntegerArgumentType.integer(0))
                                    .executes(ctx -> executeRemoveCommand(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "commandId"), null)))
                            .then(Commands.argument("targetNpc", StringArgumentType.string())
                                    .suggests(this::suggestExistingNPCs)
                                    .then(Commands.argument("commandId", IntegerArgumentType.integer(0))
                                            .executes(ctx -> executeRemoveCommand(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "commandId"), StringArgumentType.getString(ctx, "targetNpc")))))
                    )
                    .then(Commands.literal("gravity")
                            .requires(src -> src.getSender().hasPermission("npcs.command.gravity"))
                            .executes(ctx -> executeGravity(ctx.getSource())))
                    .then(Commands.literal("immovable")
                            .requires(src -> src.getSender().hasPermission("npcs.command.immovable"))
                            .executes(ctx -> executeImmovable(ctx.getSource())))
                    .then(Commands.literal("invulnerable")
                            .requires(src -> src.getSender().hasPermission("npcs.command.invulnerable"))
                            .executes(ctx -> executeInvulnerable(ctx.getSource())))
                    .then(Commands.literal("sendmessage")
                            .requires(src -> src.getSender().hasPermission("npcs.command.message"))
                            .then(Commands.argument("action", StringArgumentType.string())
                                    .suggests(this::suggestActions)
                                    .then(Commands.argument("msg", StringArgumentType.greedyString())
                                            .executes(ctx -> executeSendMessage(ctx.getSource(), StringArgumentType.getString(ctx, "action"), StringArgumentType.getString(ctx, "msg"))))))
                    .then(Commands.literal("message")
                            .requires(src -> src.getSender().hasPermission("npcs.command.message"))
                            .then(Commands.argument("action", StringArgumentType.string())
                                    .suggests(this::suggestActions)
                                    .then(Commands.argument("msg", StringArgumentType.greedyString())
                                            .executes(ctx -> executeSendMessage(ctx.getSource(), StringArgumentType.getString(ctx, "action"), StringArgumentType.getString(ctx, "msg")))))
                    )
                    .then(Commands.literal("removemessage")
                            .requires(src -> src.getSender().hasPermission("npcs.command.removemessage"))
                            .then(Commands.argument("messageId", IntegerArgumentType.integer(0))
                                    .executes(ctx -> executeRemoveMessage(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "messageId"), null)))
                            .then(Commands.argument("targetNpc", StringArgumentType.string())
                                    .suggests(this::suggestExistingNPCs)
                                    .then(Commands.argument("messageId", IntegerArgumentType.integer(0))
                                            .executes(ctx -> executeRemoveMessage(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "messageId"), StringArgumentType.getString(ctx, "targetNpc")))))
                    )
                    .then(Commands.literal("copy")
                            .requires(src -> src.getSender().hasPermission("npcs.command.copy"))
                            .then(Commands.argument("newName", StringArgumentType.greedyString())
                                    .suggests(this::suggestOnlinePlayers)
                                    .executes(ctx -> executeCopy(ctx.getSource(), StringArgumentType.getString(ctx, "newName")))))
                    .then(Commands.literal("teleport")
                            .requires(src -> src.getSender().hasPermission("npcs.command.teleport"))
                            .executes(ctx -> executeTeleport(ctx.getSource())))
                    .then(Commands.literal("tphere")
                            .requires(src -> src.getSender().hasPermission("npcs.command.tphere"))
                            .executes(ctx -> executeTphere(ctx.getSource())))
                    .then(Commands.literal("lookatme")
                            .requires(src -> src.getSender().hasPermission("npcs.command.lookatme"))
                            .executes(ctx -> executeLookAtMe(ctx.getSource())))
                    .then(Commands.literal("near")
                            .requires(src -> src.getSender().hasPermission("npcs.command.near"))
                            .executes(ctx -> executeNear(ctx.getSource())))
                    .then(Commands.literal("list")
                            .requires(src -> src.getSender().hasPermission("npcs.command.list"))
                            .executes(ctx -> executeList(ctx.getSource())))
                    .then(Commands.literal("migrate")
                            .requires(src -> src.getSender().hasPermission("npcs.command.migrate"))
                            .executes(ctx -> executeListMigrators(ctx.getSource()))
                            .then(Commands.argument("migrator", StringArgumentType.string())
                                    .suggests(this::suggestMigrators)
                                    .executes(ctx -> executeMigrate(ctx.getSource(), StringArgumentType.getString(ctx, "migrator")))))
                    .then(Commands.literal("reload")
                            .requires(src -> src.getSender().hasPermission("npcs.command.reload"))
                            .executes(ctx -> executeReload(ctx.getSource())));

            // Registered as npcs with the alias npc, which is the form the help text shows.
            commands.register(npcCommandTree.build(), "Main NPC management command", List.of("npc"));
        });
    }

    /**
     * Saves first, because saveEntityStateToDB skips entities that are no longer valid and reads
     * positions and gravity from the live entities removed just below.
     */
    @Override
    public void onDisable() {
        saveEntityStateToDB();

        // Each live entity loses its NPC wrapper and is removed; they were spawned non-persistent,
        // so only the database rows carry them to the next start.
        for (Entity entity : entities.values()) {
            if (entity != null && entity.isValid()) {
                NPC.removeNPC(entity);
                entity.remove();
            }
        }
        NPC.clearAll();

        // Releases the force-load that spawning put on each record's chunk. Shifting block
        // coordinates right by 4 gives chunk coordinates: block x 37 is chunk 2, block x -1 is
        // chunk -1.
        for (NPCRecord rec : npcRegistry.values()) {
            Location loc = rec.location();
            if (loc != null && loc.getWorld() != null) {
                // A failure on one chunk is swallowed, so the remaining chunks are still released
                // and the database still closes.
                try {
                    Chunk chunk = loc.getWorld().getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
                    chunk.setForceLoaded(false);
                } catch (Exception ignored) {
                }
            }
        }

        // Closed only after the save above, since that save writes through it.
        if (dbManager != null) {
            dbManager.close();
        }

        // Clearing the maps and the static instance leaves nothing pointing at the removed
        // entities or the closed database.
        entities.clear();
        npcRegistry.clear();
        selectedNPCs.clear();
        lookAtMeMap.clear();
        instance = null;
    }

    /**
     * Registers four migrators; their getName values are what the migrate subcommand accepts,
     * suggests and lists.
     */
    private void registerDefaultMigrators() {
        migratorRegistry.register(new CitizensMigrator());
        migratorRegistry.register(new CitizensFileMigrator());
        migratorRegistry.register(new FancyNpcsMigrator());
        migratorRegistry.register(new FancyNpcsFileMigrator());
    }

    public MigratorRegistry getMigratorRegistry() {
        return migratorRegistry;
    }

    /**
     * Each chart takes a supplier, so its value is read when metrics are collected, not when the
     * chart is added.
     */
    private void setupMetrics() {
        // bStats plugin id
        int pluginId = 0;
        Metrics metrics = new Metrics(this, pluginId);

        metrics.addCustomChart(new SingleLineChart("active_npcs", () -> entities.size()));
        metrics.addCustomChart(new SingleLineChart("registered_npcs", () -> npcRegistry.size()));
        // Sums command and message entries across every registered NPC wrapper, counting a null
        // list as zero: two NPCs with 3 commands and 1 message, and 0 commands and 2 messages,
        // report 6.
        metrics.addCustomChart(new SingleLineChart("total_actions_attached", () -> {
            int count = 0;
            for (NPC npc : NPC.getNpcs().values()) {
                count += npc.getCommands() != null ? npc.getCommands().size() : 0;
                count += npc.getMessages() != null ? npc.getMessages().size() : 0;
            }
            return count;
        }));

        metrics.addCustomChart(new SingleLineChart("citizens_migrated_session", () -> sessionMigratedCitizens));
        metrics.addCustomChart(new SingleLineChart("fancynpcs_migrated_session", () -> sessionMigratedFancyNpcs));

        // Reports Yes or No per plugin name, depending on whether a plugin of that name is enabled
        // at collection time.
        metrics.addCustomChart(new SimplePie("citizens_installed", () -> Bukkit.getPluginManager().isPluginEnabled("Citizens") ? "Yes" : "No"));
        metrics.addCustomChart(new SimplePie("fancynpcs_installed", () -> Bukkit.getPluginManager().isPluginEnabled("FancyNpcs") ? "Yes" : "No"));
    }

    /**
     * Prefix match ignoring case, while the suggestion keeps the stored spelling. Only names with
     * a tracked entity appear, so registry entries that never spawned are not offered.
     */
    private CompletableFuture<Suggestions> suggestExistingNPCs(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (String name : entities.keySet()) {
            if (name.toLowerCase().startsWith(remaining)) {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Same case-insensitive prefix filter, applied to the registered migrator names.
     */
    private CompletableFuture<Suggestions> suggestMigrators(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (Migrator migrator : migratorRegistry.getAll()) {
            if (migrator.getName().toLowerCase().startsWith(remaining)) {
                builder.suggest(migrator.getName());
            }
        }
        return builder.buildFuture();
    }

    /**
     * Offers online player names for NPC names and skins; a skin name matching an online player is
     * applied straight from that player's profile.
     */
    private CompletableFuture<Suggestions> suggestOnlinePlayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(remaining)) {
                builder.suggest(p.getName());
            }
        }
        return builder.buildFuture();
    }

    /**
     * Fixed action names; the typed text is lowercased first, so "CL" still offers click. The
     * argument is a plain string, so values outside this list are accepted too.
     */
    private CompletableFuture<Suggestions> suggestActions(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        List<String> actions = List.of("click", "right_click", "left_click");
        for (String action : actions) {
            if (action.startsWith(remaining)) {
                builder.suggest(action);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Only player and console are offered; executeAddCommand treats anything other than player,
     * ignoring case, as console.
     */
    private CompletableFuture<Suggestions> suggestExecutors(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        List<String> executors = List.of("player", "console");
        for (String exec : executors) {
            if (exec.startsWith(remaining)) {
                builder.suggest(exec);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Example command bodies only; they are compared in lowercase, so typing "SAY" offers "say
     * Hello!".
     */
    private CompletableFuture<Suggestions> suggestExampleCommands(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        List<String> examples = List.of(
                "spawn",
                "say Hello!",
                "tp <player> 0 100 0"
        );
        for (String example : examples) {
            if (example.toLowerCase().startsWith(remaining)) {
                builder.suggest(example);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Mannequin comes first under its display spelling, then every spawnable EntityType constant
     * whose lowercase name starts with the typed text; executeCreate and executeType uppercase
     * whatever is chosen.
     */
    private CompletableFuture<Suggestions> suggestEntityTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        if ("mannequin".startsWith(remaining)) {
            builder.suggest("Mannequin");
        }
        for (EntityType type : EntityType.values()) {
            if (type.isSpawnable() && type.name().toLowerCase().startsWith(remaining)) {
                builder.suggest(type.name());
            }
        }
        return builder.buildFuture();
    }

    /**
     * Runs the task on the global region under Folia, otherwise on the main thread at the next
     * tick.
     */
    public void runGlobalTask(Runnable runnable) {
        if (IS_FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(this, runnable);
        } else {
            Bukkit.getScheduler().runTask(this, runnable);
        }
    }

    /**
     * Drops the task without running it when the location or its world is null. Without Folia the
     * location is not used and the task goes to the main thread.
     */
    public void runRegionTask(Location loc, Runnable runnable) {
        if (loc == null || loc.getWorld() == null) return;
        if (IS_FOLIA) {
            Bukkit.getRegionScheduler().execute(this, loc, runnable);
        } else {
            Bukkit.getScheduler().runTask(this, runnable);
        }
    }

    /**
     * Under Folia the task joins the entity's own scheduler with no retired callback, so nothing
     * runs in its place if the entity is gone first; elsewhere it runs on the main thread next
     * tick. A null entity drops the task.
     */
    public void runEntityTask(Entity entity, Runnable runnable) {
        if (entity == null) return;
        if (IS_FOLIA) {
            entity.getScheduler().run(this, task -> runnable.run(), null);
        } else {
            Bukkit.getScheduler().runTask(this, runnable);
        }
    }

    /**
     * Same as runEntityTask but delayed by the given number of ticks; spawnNpcEntity uses it with
     * 2 ticks to apply the skin after spawning.
     */
    public void runDelayedEntityTask(Entity entity, Runnable runnable, long delayTicks) {
        if (entity == null) return;
        if (IS_FOLIA) {
            entity.getScheduler().runDelayed(this, task -> runnable.run(), null, delayTicks);
        } else {
            Bukkit.getScheduler().runTaskLater(this, runnable, delayTicks);
        }
    }

    /**
     * Both branches take ticks for delay and period; the Folia branch wraps the runnable because
     * that scheduler hands the task handle to a consumer.
     */
    public void scheduleGlobalRepeatingTask(Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (IS_FOLIA) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> runnable.run(), initialDelayTicks, periodTicks);
        } else {
            Bukkit.getScheduler().runTaskTimer(this, runnable, initialDelayTicks, periodTicks);
        }
    }

    /**
     * Runs the task off the server threads on either platform.
     */
    public void runAsyncTask(Runnable runnable) {
        if (IS_FOLIA) {
            Bukkit.getAsyncScheduler().runNow(this, task -> runnable.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this, runnable);
        }
    }

    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }

    /**
     * Returns the live map itself, so callers read and change the same state the commands use.
     */
    public Map<String, Entity> getEntities() {
        return entities;
    }

    /**
     * Also the live map; its entries may exist without a matching entity.
     */
    public Map<String, NPCRecord> getNpcRegistry() {
        return npcRegistry;
    }

    public Map<UUID, String> getSelectedNPCs() {
        return selectedNPCs;
    }

    /**
     * Returns the raw selected name, which may no longer match a live NPC; resolve it through
     * findEntityEntry before use.
     */
    public String getSelectedNPC(Player player) {
        if (player == null) return null;
        return selectedNPCs.get(player.getUniqueId());
    }

    /**
     * Null clears the selection; any other name passes through sanitizeName first, so quotes are
     * stripped before it is stored.
     */
    public void setSelectedNPC(Player player, String npcName) {
        if (player == null) return;
        if (npcName == null) {
            selectedNPCs.remove(player.getUniqueId());
        } else {
            selectedNPCs.put(player.getUniqueId(), sanitizeName(npcName));
        }
    }

    /**
     * Same lenient matching as findEntityEntry, returning only the entity or null.
     */
    public Entity getEntityByName(String name) {
        Map.Entry<String, Entity> entry = findEntityEntry(name);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Tries three formats in order. Text that looks like JSON is parsed as a component, falling
     * through on failure; text with any legacy colour code goes to the legacy serializer after
     * ampersand codes become section codes; everything else is MiniMessage. "&cHello" therefore
     * renders red, while "&a<bold>Hi" keeps its tag as literal text because the legacy branch
     * wins. Null or empty input gives an empty component.
     */
    public static Component parseText(String text) {
        if (text == null || text.isEmpty()) return Component.empty();

        // Only the JSON check uses the trimmed text; the later branches see the original string
        // with its surrounding spaces.
        String trimmed = text.trim();
        if (looksLikeJson(trimmed)) {
            try {
                return GSON_SERIALIZER.deserialize(trimmed);
            } catch (Exception ignored) {
            }
        }

        if (COLOR_CODES_PATTERN.matcher(text).find()) {
            String normalized = AMPERSAND_CODE_PATTERN.matcher(text).replaceAll("§$1");
            try {
                return LEGACY_SERIALIZER.deserialize(normalized);
            } catch (Exception ignored) {
                // If legacy parsing throws, the text is shown with codes and tags removed rather
                // than failing.
                return Component.text(stripFormatting(text));
            }
        }

        try {
            return MINI_MESSAGE.deserialize(text);
        } catch (Exception ignored) {
            // Malformed MiniMessage input falls back to the unparsed text as a plain component.
            return Component.text(text);
        }
    }

    /**
     * Checks only the first and last characters, so "[1]" passes and is then rejected by Gson,
     * while "{" alone is too short to count.
     */
    private static boolean looksLikeJson(String trimmed) {
        if (trimmed.length() < 2) return false;
        char first = trimmed.charAt(0);
        char last = trimmed.charAt(trimmed.length() - 1);
        return (first == '{' && last == '}') || (first == '[' && last == ']');
    }

    /**
     * Removes all single and double quotes, then trims: "'Bob'" becomes Bob and " Ann's " becomes
     * Anns. Null turns into NPC, while input made only of quotes or spaces yields an empty string.
     */
    public static String sanitizeName(String name) {
        if (name == null) return "NPC";
        return name.replace("\"", "").replace("'", "").trim();
    }

    /**
     * Builds a profile name from a display name: formatting is stripped, then every character
     * outside letters, digits and underscore, then the result is cut to 16 characters, the
     * Minecraft username limit. "&aGuard Bob!" becomes GuardBob; null, or nothing left, gives
     * Steve.
     */
    public static String cleanProfileName(String name) {
        if (name == null) return "Steve";
        String cleaned = NON_ALPHANUMERIC_PATTERN.matcher(stripFormatting(name)).replaceAll("");
        if (cleaned.length() > 16) cleaned = cleaned.substring(0, 16);
        return cleaned.isEmpty() ? "Steve" : cleaned;
    }

    /**
     * Removes legacy codes before tags and trims last: " &c<b>Guard</b> " becomes Guard. Null
     * gives an empty string.
     */
    public static String stripFormatting(String input) {
        if (input == null) return "";
        String stripped = COLOR_CODES_PATTERN.matcher(input).replaceAll("");
        stripped = TAGS_PATTERN.matcher(stripped).replaceAll("");
        return stripped.trim();
    }

    /**
     * Tries the exact key first, then any key equal ignoring case, or equal ignoring case once
     * formatting is stripped from both sides. If several keys match, the first the concurrent map
     * iterates is returned, and that order is not defined. A null key yields null.
     */
    public Map.Entry<String, Entity> findEntityEntry(String key) {
        if (key == null) return null;

        Entity exactMatch = entities.get(key);
        if (exactMatch != null) {
            return Map.entry(key, exactMatch);
        }

        // Fall back to a case-insensitive match, with or without formatting codes
        String cleanKey = stripFormatting(key);
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key) || stripFormatting(entry.getKey()).equalsIgnoreCase(cleanKey)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Only Mannequins take skins; other entity types, invalid entities and blank names return
     * without doing anything. The name is reduced with cleanProfileName before any lookup.
     */
    public void applySkinByName(Entity entity, String skinName) {
        if (skinName == null || skinName.isBlank() || entity == null || !entity.isValid()) return;

        if (entity instanceof Mannequin mannequin) {
            String cleanName = cleanProfileName(skinName);
            // An online player with exactly that name supplies their profile directly, with no
            // lookup.
            Player onlinePlayer = Bukkit.getPlayerExact(cleanName);

            if (onlinePlayer != null) {
                runEntityTask(mannequin, () -> mannequin.setProfile(ResolvableProfile.resolvableProfile(onlinePlayer.getPlayerProfile())));
                return;
            }

            // Otherwise a profile is created from the name and completed asynchronously; the
            // result arrives off the entity's thread, so it is handed back to the entity's
            // scheduler.
            PlayerProfile profile = Bukkit.createProfile(cleanName);
            profile.update().thenAcceptAsync(updatedProfile -> {
                // Validity is checked before scheduling and again inside the task, because the
                // entity can be removed while the lookup or the queued task waits.
                if (mannequin.isValid()) {
                    runEntityTask(mannequin, () -> {
                        if (mannequin.isValid()) {
                            mannequin.setProfile(ResolvableProfile.resolvableProfile(updatedProfile));
                        }
                    });
                }
            }).exceptionally(ex -> {
                // A failed lookup only logs a warning; the saved skin name is left unchanged.
                getLogger().warning("Couldn't find profile with name: " + cleanName);
                return null;
            });
        }
    }

    /**
     * Full reload: removes every tracked entity, clears the entity, registry and look-at maps and
     * the NPC wrappers, then repopulates from the database. Selections are kept, so players keep
     * their chosen names across a reload.
     */
    public void loadPersistentNPCs() {
        for (Entity entity : entities.values()) {
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        entities.clear();
        npcRegistry.clear();
        lookAtMeMap.clear();
        NPC.clearAll();

        HashMap<String, NPCRecord> loaded = dbManager.loadAllNPCs();
        // Every loaded record enters the registry, including those whose world is missing; only
        // the spawn step below skips them.
        npcRegistry.putAll(loaded);

        for (Map.Entry<String, NPCRecord> entry : loaded.entrySet()) {
            NPCRecord rec = entry.getValue();
            Location loc = rec.location();

            // A null location or missing world skips both the look-at flag and the spawn.
            if (loc == null || loc.getWorld() == null) continue;

            if (rec.lookAtMe()) {
                lookAtMeMap.put(rec.name(), true);
            }

            // Each spawn is queued on the region owning its location; spawnNpcEntity then fills
            // entities and replaces the registry record with one carrying the new UUID.
            runRegionTask(loc, () -> spawnNpcEntity(rec));
        }
    }

    /**
     * Spawns the entity for a record, or returns the tracked one if it is still valid, so calling
     * it twice for one name yields one entity. Returns null for a null record, location or world.
     */
    public Entity spawnNpcEntity(NPCRecord rec) {
        if (rec == null) return null;
        Location loc = rec.location();
        if (loc == null || loc.getWorld() == null) return null;
        World world = loc.getWorld();

        // Loads the chunk synchronously, generating it if needed, then queues a force-load so it
        // stays loaded; the force-load is queued even when an existing entity is returned below.
        Chunk chunk = loc.getChunk();
        if (!chunk.isLoaded()) {
            chunk.load(true);
        }

        runGlobalTask(() -> chunk.setForceLoaded(true));

        Entity tracked = entities.get(rec.name());
        if (tracked != null && tracked.isValid()) {
            return tracked;
        }

        // Clear leftover NPC entities standing on the spawn spot
        for (Entity e : chunk.getEntities()) {
            // A squared distance below 0.25 means within half a block of the spawn point. Only
            // entities with an NPC wrapper that no tracked name points at are removed, so a live
            // NPC standing there is left alone.
            if (e.getLocation().distanceSquared(loc) < 0.25) {
                if (NPC.getNPC(e) != null && !entities.containsValue(e)) {
                    NPC.removeNPC(e);
                    e.remove();
                }
            }
        }

        Class<? extends Entity> clazz;
        try {
            // MANNEQUIN is matched ignoring case; any other name goes through EntityType.valueOf,
            // and an unknown name or a type with no entity class falls back to Mannequin instead
            // of failing the load.
            if (rec.entityType().equalsIgnoreCase("MANNEQUIN")) {
                clazz = Mannequin.class;
            } else {
                EntityType eType = EntityType.valueOf(rec.entityType().toUpperCase());
                clazz = eType.getEntityClass();
                if (clazz == null) clazz = Mannequin.class;
            }
        } catch (Exception e) {
            clazz = Mannequin.class;
        }

        Entity entity = world.spawn(loc, clazz);
        configureEntity(entity, rec);

        // Tracking, wrapper, database UUID and registry are updated in that order; the wrapper
        // step reads the command and message lists from the database by name.
        entities.put(rec.name(), entity);
        updateNPCInstance(entity, rec);
        // Every spawn gives the entity a new UUID, so the stored UUID is rewritten each time.
        dbManager.updateNPCUuid(rec.name(), entity.getUniqueId());
        // The registry record keeps every field of the input except the UUID, which becomes the
        // new entity's.
        npcRegistry.put(rec.name(), new NPCRecord(rec.name(), entity.getUniqueId(), loc, rec.skin(), rec.action(), rec.command(), rec.message(), rec.invulnerable(), rec.gravity(), rec.immovable(), rec.lookAtMe(), rec.entityType()));

        // The skin is applied two ticks later on the entity's scheduler, and skipped if the entity
        // has been removed by then.
        runDelayedEntityTask(entity, () -> {
            if (entity.isValid()) {
                applySkinByName(entity, rec.skin());
            }
        }, 2L);

        return entity;
    }

    /**
     * Applies a record's settings to a fresh entity. It is made non-persistent, so the server does
     * not save it with the chunk and each start respawns it from the database. The visible name is
     * the record name run through parseText, so codes and tags in names render.
     */
    private void configureEntity(Entity entity, NPCRecord rec) {
        entity.setPersistent(false);
        entity.setCustomNameVisible(true);
        entity.customName(parseText(rec.name()));
        entity.setInvulnerable(rec.invulnerable());
        entity.setGravity(rec.gravity());

        // Mannequins have their own immovable flag; other living entities emulate it by turning
        // off AI and collision, and non-living entities ignore the setting.
        if (entity instanceof Mannequin m) {
            m.setImmovable(rec.immovable());
        } else if (entity instanceof LivingEntity le) {
            le.setAI(!rec.immovable());
            le.setCollidable(!rec.immovable());
        }
    }

    /**
     * Re-reads one record and refreshes the registry, the look-at flag and the NPC wrapper. It
     * does not reapply gravity, invulnerability or other flags to the entity, so callers change
     * the entity themselves before saving. A missing row changes nothing.
     */
    public void reloadSingleNPCFromDB(String name) {
        NPCRecord rec = dbManager.getNPCData(name);
        if (rec != null) {
            npcRegistry.put(name, rec);
            if (rec.lookAtMe()) {
                lookAtMeMap.put(name, true);
            } else {
                lookAtMeMap.remove(name);
            }

            Entity e = entities.get(name);
            if (e != null && e.isValid()) {
                // The wrapper refresh runs on the entity's scheduler, so the registry and look-at
                // map change before the wrapper does.
                runEntityTask(e, () -> updateNPCInstance(e, rec));
            }
        }
    }

    /**
     * Creates and registers a wrapper if the entity has none, then sets its name and record and
     * reloads both action lists, costing two database reads per call.
     */
    public void updateNPCInstance(Entity entity, NPCRecord rec) {
        if (entity == null || rec == null) return;

        NPC customNpc = NPC.getNPC(entity);
        if (customNpc == null) {
            customNpc = new NPC(entity);
            NPC.addNPC(customNpc);
        }
        customNpc.setName(rec.name());
        customNpc.setRecord(rec);

        List<ActionEntry> commands = dbManager.getNPCActions(rec.name(), "command");
        customNpc.setCommands(commands);

        List<ActionEntry> messages = dbManager.getNPCActions(rec.name(), "message");
        customNpc.setMessages(messages);
    }

    /**
     * Writes each valid tracked entity's row, taking location and gravity from the live entity and
     * the rest from the registry. Without a registry record, skin defaults to the name, immovable
     * to true and type to MANNEQUIN, and invulnerability is read from the entity. Entities that
     * are gone are skipped, so their last saved row stays.
     */
    public void saveEntityStateToDB() {
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            String name = entry.getKey();
            Entity entity = entry.getValue();
            if (entity == null || !entity.isValid()) continue;

            NPCRecord rec = npcRegistry.get(name);
            boolean lookAtMe = lookAtMeMap.containsKey(name);

            dbManager.saveNPCData(
                    name,
                    entity.getUniqueId(),
                    entity.getLocation(),
                    rec != null ? rec.skin() : name,
                    rec != null ? rec.action() : null,
                    rec != null ? rec.command() : null,
                    rec != null ? rec.message() : null,
                    rec != null ? rec.invulnerable() : entity.isInvulnerable(),
                    entity.hasGravity(),
                    rec != null ? rec.immovable() : true,
                    lookAtMe,
                    rec != null ? rec.entityType() : "MANNEQUIN"
            );
        }
    }

    /**
     * Each tick, every look-at NPC is turned toward the closest online player in its world, with
     * the turn itself done on the entity's scheduler.
     */
    private void tickLookAtTask() {
        if (lookAtMeMap.isEmpty()) return;

        for (String npcName : lookAtMeMap.keySet()) {
            Entity entity = entities.get(npcName);
            if (entity == null || !entity.isValid()) continue;

            Location mLoc = entity.getLocation();
            Player closestPlayer = null;
            // Only players within 16 blocks are tracked
            double closestDistSq = 256.0;

            // Strict less-than against 256, the square of 16 blocks, so a player exactly 16 blocks
            // away is ignored; each nearer player replaces the current best.
            for (Player player : mLoc.getWorld().getPlayers()) {
                if (!player.isOnline()) continue;
                double distSq = player.getLocation().distanceSquared(mLoc);
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closestPlayer = player;
                }
            }

            if (closestPlayer != null) {
                // Copied into an effectively final local because the lambda cannot capture the
                // reassigned closestPlayer.
                Player target = closestPlayer;
                runEntityTask(entity, () -> {
                    // Checked again when the task runs, since the player may have left or the NPC
                    // been removed after the search.
                    if (target.isOnline() && entity.isValid()) {
                        Location eyeLoc = target.getEyeLocation();
                        // Mannequins aim their eyes at the player's eye position directly.
                        if (entity instanceof Mannequin m) {
                            m.lookAt(Position.fine(eyeLoc.getX(), eyeLoc.getY(), eyeLoc.getZ()), LookAnchor.EYES);
                        } else {
                            Location loc = entity.getLocation();
                            // Other entities get their direction computed from an eye height taken
                            // as 85 percent of the entity's height: for a 1.8-block entity that is
                            // 1.53 above its feet.
                            double npcEyeY = loc.getY() + entity.getHeight() * 0.85;
                            Vector dir = new Vector(eyeLoc.getX() - loc.getX(), eyeLoc.getY() - npcEyeY, eyeLoc.getZ() - loc.getZ());
                            // A near-zero vector means the player's eye sits at the NPC's eye
                            // point, where no direction can be taken, so the rotation is left
                            // unchanged.
                            if (dir.lengthSquared() > 0.0001) {
                                loc.setDirection(dir);
                                // setDirection only computes yaw and pitch on the Location;
                                // setRotation applies them to the entity without changing its
                                // position.
                                entity.setRotation(loc.getYaw(), loc.getPitch());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The help text is MiniMessage with no legacy codes and does not start with a brace or
     * bracket, so parseText routes it to MiniMessage. Every command handler returns 1 whether or
     * not it succeeded; failures are reported only by message.
     */
    private int executeHelp(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        String helpDialog = """
                <gradient:#4158D0:#C850C0:#FFCC70><bold>=== NPCS COMMAND GUIDE ===</bold></gradient>
                <gray>Manage your NPCs seamlessly with these commands:</gray>
                
                <gradient:#55FF55:#FFFF55>• /npc create <name> [type]</gradient> <dark_gray>- <gray>Creates a new NPC.
                <gradient:#55FF55:#FFFF55>• /npc type <entitytype></gradient> <dark_gray>- <gray>Changes the selected NPC's type.
                <gradient:#55FF55:#FFFF55>• /npc select [name]</gradient> <dark_gray>- <gray>Selects an NPC or the nearest one.
                <gradient:#55FF55:#FFFF55>• /npc rename <newName></gradient> <dark_gray>- <gray>Renames the selected NPC.
                <gradient:#55FF55:#FFFF55>• /npc remove [name]</gradient> <dark_gray>- <gray>Removes the targeted NPC.
                <gradient:#55FF55:#FFFF55>• /npc skin <skinName></gradient> <dark_gray>- <gray>Sets the skin for the selected NPC.
                <gradient:#55FF55:#FFFF55>• /npc addcommand <action> <executor> <command></gradient> <dark_gray>- <gray>Adds a command action.
                <gradient:#55FF55:#FFFF55>• /npc removecommand <id> [targetNpc]</gradient> <dark_gray>- <gray>Removes a command by ID.
                <gradient:#55FF55:#FFFF55>• /npc sendmessage <action> <message></gradient> <dark_gray>- <gray>Adds a message action.
                <gradient:#55FF55:#FFFF55>• /npc removemessage <id> [targetNpc]</gradient> <dark_gray>- <gray>Removes a message by ID.
                <gradient:#55FF55:#FFFF55>• /npc lookatme</gradient> <dark_gray>- <gray>Toggles automatic head-tracking toward players.
                <gradient:#55FF55:#FFFF55>• /npc gravity / immovable / invulnerable</gradient> <dark_gray>- <gray>Toggle NPC physical properties.
                <gradient:#55FF55:#FFFF55>• /npc copy <newName></gradient> <dark_gray>- <gray>Duplicates selected NPC at your location.
                <gradient:#55FF55:#FFFF55>• /npc tp / tphere / near / list</gradient> <dark_gray>- <gray>Teleport and search utility commands.
                <gradient:#55FF55:#FFFF55>• /npc migrate / reload</gradient> <dark_gray>- <gray>Migrate Citizens data or reload configuration.
                <gradient:#4158D0:#C850C0:#FFCC70><bold>==========================</bold></gradient>
                """;
        sender.sendMessage(parseText(helpDialog));
        return 1;
    }

    /**
     * Creates an NPC at the player's position and selects it for them. Clashes are found through
     * findEntityEntry, so Guard, guard and &aGuard count as the same name.
     */
    private int executeCreate(CommandSourceStack source, String rawName, String entityTypeStr) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String name = sanitizeName(rawName);
        if (findEntityEntry(name) != null) {
            player.sendMessage(Component.text("An NPC with that name already exists!", NamedTextColor.RED));
            return 1;
        }

        // The branch without a type passes MANNEQUIN; a typed value is uppercased, so zombie
        // becomes ZOMBIE.
        String typeStr = (entityTypeStr == null || entityTypeStr.isBlank()) ? "MANNEQUIN" : entityTypeStr.toUpperCase();
        Class<? extends Entity> clazz;
        try {
            if (typeStr.equals("MANNEQUIN")) {
                clazz = Mannequin.class;
            } else {
                // valueOf throws IllegalArgumentException for unknown names, giving the
                // invalid-type reply; a known type without an entity class is refused here,
                // whereas spawnNpcEntity would fall back to Mannequin.
                clazz = EntityType.valueOf(typeStr).getEntityClass();
                if (clazz == null) {
                    player.sendMessage(Component.text("Unsupported entity type!", NamedTextColor.RED));
                    return 1;
                }
            }
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("Invalid entity type!", NamedTextColor.RED));
            return 1;
        }

        Location loc = player.getLocation();
        // Spawning runs on the region owning the player's position; the command returns before it
        // happens, so the success message comes later from that task.
        runRegionTask(loc, () -> {
            Chunk chunk = loc.getChunk();
            runGlobalTask(() -> chunk.setForceLoaded(true));

            Entity entity = loc.getWorld().spawn(loc, clazz);
            // Defaults for a new NPC: skin equals name, invulnerable and gravity on, immovable and
            // look-at off, and no action, command or message.
            NPCRecord newRec = new NPCRecord(name, entity.getUniqueId(), loc, name, null, null, null, true, true, false, false, typeStr);
            configureEntity(entity, newRec);
            // The name doubles as the skin, reduced by cleanProfileName: "&aGuard Bob" looks up
            // GuardBob.
            applySkinByName(entity, name);

            entities.put(name, entity);
            selectedNPCs.put(player.getUniqueId(), name);

            NPC customNpc = new NPC(entity);
            NPC.addNPC(customNpc);

            // Saved before reloadSingleNPCFromDB so that call finds the row and fills the registry
            // and wrapper.
            dbManager.saveNPCData(name, entity.getUniqueId(), loc, name, null, null, null, true, true, false, false, typeStr);
            reloadSingleNPCFromDB(name);

            player.sendMessage(Component.text("Created NPC '" + name + "' (" + typeStr + ") and selected it!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Replaces the selected NPC's entity with one of a new type at the stored location, keeping
     * every other field.
     */
    private int executeType(CommandSourceStack source, String rawType) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) return 1;

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }
        String npcName = entry.getKey();
        // The greedy argument is uppercased and resolved the same way executeCreate resolves it.
        String typeStr = rawType.toUpperCase();

        Class<? extends Entity> clazz;
        try {
            if (typeStr.equals("MANNEQUIN")) {
                clazz = Mannequin.class;
            } else {
                clazz = EntityType.valueOf(typeStr).getEntityClass();
                if (clazz == null) {
                    player.sendMessage(Component.text("Unsupported entity type!", NamedTextColor.RED));
                    return 1;
                }
            }
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("Invalid entity type!", NamedTextColor.RED));
            return 1;
        }

        NPCRecord rec = npcRegistry.get(npcName);
        // Without a cached record there is no location to respawn at, so the command stops without
        // a reply.
        if (rec == null) return 1;

        NPCRecord newRec = new NPCRecord(
                rec.name(),
                rec.uuid(),
                rec.location(),
                rec.skin(),
                rec.action(),
                rec.command(),
                rec.message(),
                rec.invulnerable(),
                rec.gravity(),
                rec.immovable(),
                rec.lookAtMe(),
                typeStr
        );

        // The old entity and its wrapper are removed and the name dropped from entities before
        // spawning, so spawnNpcEntity creates a fresh entity instead of returning the tracked one.
        runRegionTask(rec.location(), () -> {
            Entity oldEntity = entry.getValue();
            if (oldEntity != null && oldEntity.isValid()) {
                NPC.removeNPC(oldEntity);
                oldEntity.remove();
            }
            entities.remove(npcName);

            Entity newEntity = spawnNpcEntity(newRec);
            // Saved after the spawn, because only then is the new entity's UUID known.
            dbManager.saveNPCData(
                    newRec.name(),
                    newEntity.getUniqueId(),
                    newRec.location(),
                    newRec.skin(),
                    newRec.action(),
                    newRec.command(),
                    newRec.message(),
                    newRec.invulnerable(),
                    newRec.gravity(),
                    newRec.immovable(),
                    newRec.lookAtMe(),
                    newRec.entityType()
            );

            player.sendMessage(Component.text("Changed NPC '" + npcName + "' type to " + typeStr + "!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * With a name, selects that NPC if its entity is live. Without one, selects the nearest live
     * NPC in the player's world within 100 blocks.
     */
    private int executeSelect(CommandSourceStack source, String rawName) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        if (rawName != null && !rawName.isBlank()) {
            Map.Entry<String, Entity> entry = findEntityEntry(rawName);
            if (entry != null && entry.getValue() != null && entry.getValue().isValid()) {
                selectedNPCs.put(player.getUniqueId(), entry.getKey());
                player.sendMessage(Component.text("Selected NPC '" + entry.getKey() + "'!", NamedTextColor.GREEN));
            } else {
                player.sendMessage(Component.text("No NPC found with the name '" + rawName + "'!", NamedTextColor.RED));
            }
            return 1;
        }

        Location pLoc = player.getLocation();
        Entity closest = null;
        String closestName = null;
        // Compared against squared distance: 100 blocks gives 10000, so an NPC 60 blocks away
        // (3600) qualifies and one 120 away (14400) does not. Ties go to the later entry because
        // the test is less-or-equal.
        double closestDistSq = 100.0 * 100.0;

        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            Entity e = entry.getValue();
            if (e != null && e.isValid() && e.getWorld().equals(pLoc.getWorld())) {
                double distSq = e.getLocation().distanceSquared(pLoc);
                if (distSq <= closestDistSq) {
                    closestDistSq = distSq;
                    closest = e;
                    closestName = entry.getKey();
                }
            }
        }

        if (closest == null) {
            player.sendMessage(Component.text("No NPCs found within a 100-block radius!", NamedTextColor.RED));
            return 1;
        }

        selectedNPCs.put(player.getUniqueId(), closestName);
        player.sendMessage(Component.text("Selected closest NPC '" + closestName + "'!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Renames an NPC and moves every piece of state keyed by its name: entities, look-at,
     * registry, all players' selections and the database rows.
     */
    private int executeRename(CommandSourceStack source, String rawNewName, String rawTargetName) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String oldKey;
        // The command tree never supplies a target, so in practice the selection is what gets
        // renamed.
        if (rawTargetName != null && !rawTargetName.isBlank()) {
            oldKey = rawTargetName;
        } else {
            oldKey = selectedNPCs.get(player.getUniqueId());
        }

        if (oldKey == null) {
            player.sendMessage(Component.text("No NPC selected or specified!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(oldKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("NPC '" + oldKey + "' does not exist or isn't loaded!", NamedTextColor.RED));
            return 1;
        }

        String currentKey = entry.getKey();
        // sanitizeName strips quotes; a name that ends up blank is refused.
        String newName = sanitizeName(rawNewName);
        if (newName.isBlank()) {
            player.sendMessage(Component.text("Invalid new name provided!", NamedTextColor.RED));
            return 1;
        }

        // These inline patterns remove only ampersand codes and non-empty tags, while
        // stripFormatting also handles section signs.
        String currentUnformatted = currentKey.replaceAll("(?i)&[0-9a-fk-or]", "").replaceAll("<[^>]+>", "").trim();
        String newUnformatted = newName.replaceAll("(?i)&[0-9a-fk-or]", "").replaceAll("<[^>]+>", "").trim();

        // A collision with the NPC being renamed itself is allowed
        Map.Entry<String, Entity> existingCollision = findEntityEntry(newName);
        // A match that is the NPC being renamed, by stripped name or by key ignoring case, does
        // not block: renaming guard to &aGuard only changes its formatting.
        if (existingCollision != null) {
            String collisionKey = existingCollision.getKey();
            String collisionUnformatted = collisionKey.replaceAll("(?i)&[0-9a-fk-or]", "").replaceAll("<[^>]+>", "").trim();
            if (!collisionUnformatted.equalsIgnoreCase(currentUnformatted) && !collisionKey.equalsIgnoreCase(currentKey)) {
                player.sendMessage(Component.text("An NPC with the name '" + newName + "' already exists!", NamedTextColor.RED));
                return 1;
            }
        }

        final Entity entity = entry.getValue();

        // All map moves, the database rename and the reply happen in one task on the entity's
        // scheduler, after the command has returned.
        runEntityTask(entity, () -> {
            entity.customName(parseText(newName));

            // The old record and look-at flag are read before the old key is removed from the
            // maps.
            NPCRecord oldRec = npcRegistry.get(currentKey);
            boolean lookAtMe = lookAtMeMap.containsKey(currentKey);

            entities.remove(currentKey);
            entities.put(newName, entity);
            if (lookAtMe) {
                lookAtMeMap.remove(currentKey);
                lookAtMeMap.put(newName, true);
            }

            npcRegistry.remove(currentKey);
            // Location and gravity come from the live entity, the rest from the old record, with
            // the same defaults saveEntityStateToDB uses when none exists.
            NPCRecord newRec = new NPCRecord(
                    newName,
                    entity.getUniqueId(),
                    entity.getLocation(),
                    oldRec != null ? oldRec.skin() : currentKey,
                    oldRec != null ? oldRec.action() : null,
                    oldRec != null ? oldRec.command() : null,
                    oldRec != null ? oldRec.message() : null,
                    oldRec != null ? oldRec.invulnerable() : entity.isInvulnerable(),
                    entity.hasGravity(),
                    oldRec != null ? oldRec.immovable() : true,
                    lookAtMe,
                    oldRec != null ? oldRec.entityType() : "MANNEQUIN"
            );
            npcRegistry.put(newName, newRec);

            // Every player whose selection names the old key, ignoring case, follows the rename;
            // the concurrent map's entry setValue writes through to the map.
            for (Map.Entry<UUID, String> selEntry : selectedNPCs.entrySet()) {
                if (selEntry.getValue().equalsIgnoreCase(currentKey)) {
                    selEntry.setValue(newName);
                }
            }

            // The database rename runs before the wrapper refresh, since updateNPCInstance reads
            // actions by the new name.
            dbManager.renameNPC(currentKey, newName);
            updateNPCInstance(entity, newRec);

            player.sendMessage(Component.text("Renamed NPC from '" + currentKey + "' to '" + newName + "'!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Removes by the given name or, for a player, by the selection, so it also works from the
     * console when a name is given. The key is looked for among live entities first, then among
     * registry keys ignoring case, so an NPC that never spawned can still be deleted.
     */
    private int executeRemove(CommandSourceStack source, String specifiedName) {
        CommandSender sender = source.getSender();
        String targetKey = specifiedName != null ? specifiedName : (sender instanceof Player p ? selectedNPCs.get(p.getUniqueId()) : null);

        if (targetKey == null) {
            sender.sendMessage(Component.text("No NPC selected or specified!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        String key = entry != null ? entry.getKey() : null;
        Entity entity = entry != null ? entry.getValue() : null;

        NPCRecord dbRec = null;
        // This scan matches ignoring case only, without stripping formatting, and supplies the key
        // only when the entity lookup found none.
        for (Map.Entry<String, NPCRecord> regEntry : npcRegistry.entrySet()) {
            if (regEntry.getKey().equalsIgnoreCase(targetKey)) {
                dbRec = regEntry.getValue();
                if (key == null) key = regEntry.getKey();
                break;
            }
        }

        if (key == null) {
            sender.sendMessage(Component.text("That NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        final Location recLoc = dbRec != null ? dbRec.location() : null;

        // A live entity is removed on its own scheduler; otherwise the stored location's region is
        // used to clear any leftover NPC entity there. Both paths then release the chunk's
        // force-load.
        if (entity != null) {
            runEntityTask(entity, () -> {
                Location loc = entity.getLocation();
                World world = loc.getWorld();
                if (entity.isValid()) entity.remove();
                NPC.removeNPC(entity);

                if (world != null) {
                    Chunk chunk = loc.getChunk();
                    if (chunk.isLoaded()) {
                        for (Entity e : chunk.getEntities()) {
                            // Leftovers within half a block that carry an NPC wrapper but are not
                            // tracked are removed too.
                            if (e.getLocation().distanceSquared(loc) < 0.25) {
                                if (NPC.getNPC(e) != null && !entities.containsValue(e)) e.remove();
                            }
                        }
                    }
                    runGlobalTask(() -> chunk.setForceLoaded(false));
                }
            });
        } else if (recLoc != null && recLoc.getWorld() != null) {
            runRegionTask(recLoc, () -> {
                Chunk chunk = recLoc.getChunk();
                if (chunk.isLoaded()) {
                    for (Entity e : chunk.getEntities()) {
                        if (e.getLocation().distanceSquared(recLoc) < 0.25) {
                            if (NPC.getNPC(e) != null && !entities.containsValue(e)) {
                                NPC.removeNPC(e);
                                e.remove();
                            }
                        }
                    }
                }
                runGlobalTask(() -> chunk.setForceLoaded(false));
            });
        }

        // Map and database cleanup run at once, before the queued removal, so lookups stop finding
        // the name immediately.
        entities.remove(key);
        npcRegistry.remove(key);
        lookAtMeMap.remove(key);
        dbManager.deleteNPCData(key);

        String finalKey = key;
        // Clears the name from every player's selection, ignoring case.
        selectedNPCs.values().removeIf(v -> v.equalsIgnoreCase(finalKey));

        sender.sendMessage(Component.text("Removed NPC '" + key + "'!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Only Mannequins accept skins. The profile lookup is asynchronous, but the row and registry
     * are written at once with the new skin name, so a name that fails to resolve is still saved
     * and tried again at the next spawn.
     */
    private int executeSkin(CommandSourceStack source, String skinNameRaw) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist or isn't loaded!", NamedTextColor.RED));
            return 1;
        }

        String skinName = sanitizeName(skinNameRaw);
        String key = entry.getKey();
        Entity entity = entry.getValue();

        if (!(entity instanceof Mannequin)) {
            player.sendMessage(Component.text("Skins can only be applied to Mannequin NPCs!", NamedTextColor.RED));
            return 1;
        }

        applySkinByName(entity, skinName);

        NPCRecord rec = npcRegistry.get(key);
        boolean lookAtMe = lookAtMeMap.containsKey(key);
        // Location and gravity are read from the entity, all other fields from the cached record,
        // with the usual defaults when it is missing.
        dbManager.saveNPCData(
                key,
                entity.getUniqueId(),
                entity.getLocation(),
                skinName,
                rec != null ? rec.action() : null,
                rec != null ? rec.command() : null,
                rec != null ? rec.message() : null,
                rec != null ? rec.invulnerable() : entity.isInvulnerable(),
                entity.hasGravity(),
                rec != null ? rec.immovable() : true,
                lookAtMe,
                rec != null ? rec.entityType() : "MANNEQUIN"
        );
        // The registry gets the same values directly instead of through reloadSingleNPCFromDB, so
        // the NPC wrapper keeps its previous record until a later refresh.
        npcRegistry.put(key, new NPCRecord(key, entity.getUniqueId(), entity.getLocation(), skinName, rec != null ? rec.action() : null, rec != null ? rec.command() : null, rec != null ? rec.message() : null, rec != null ? rec.invulnerable() : entity.isInvulnerable(), entity.hasGravity(), rec != null ? rec.immovable() : true, lookAtMe, rec != null ? rec.entityType() : "MANNEQUIN"));

        player.sendMessage(Component.text("Applied skin '" + skinName + "' to NPC '" + key + "'!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Adds a command action to the selected NPC; the action name is stored as typed.
     */
    private int executeAddCommand(CommandSourceStack source, String actionStr, String executorStr, String rawCmd) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }
        String npcName = entry.getKey();

        // Only "player", ignoring case, runs as the player; any other executor text becomes
        // console.
        boolean isPlayer = executorStr.equalsIgnoreCase("player");
        String prefix = isPlayer ? "[player] " : "[console] ";
        // The leading slash is dropped and the executor prefix added: console with "/say hi" is
        // stored as "[console] say hi".
        String formattedCmd = prefix + (rawCmd.startsWith("/") ? rawCmd.substring(1) : rawCmd);

        List<ActionEntry> existingCommands = dbManager.getNPCActions(npcName, "command");
        // The next ID is the current count: with IDs 0, 1 and 2 stored, the new command gets 3.
        // This assumes stored IDs run from 0 to count-1.
        int nextId = existingCommands.size();

        dbManager.addNPCAction(npcName, "command", actionStr, formattedCmd, nextId);
        // Reloads so the wrapper's command list includes the new entry.
        reloadSingleNPCFromDB(npcName);

        player.sendMessage(Component.text("Added command to NPC '" + npcName + "' with ID: " + nextId + "!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Removes a command by ID from the named NPC or the player's selection, and works from the
     * console when a name is given. The NPC needs only a tracked entry, not a live entity.
     */
    private int executeRemoveCommand(CommandSourceStack source, int commandId, String targetNpcName) {
        CommandSender sender = source.getSender();
        String targetKey = targetNpcName != null && !targetNpcName.isBlank() ? targetNpcName : (sender instanceof Player p ? selectedNPCs.get(p.getUniqueId()) : null);

        if (targetKey == null) {
            sender.sendMessage(Component.text("No NPC selected or specified!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null) {
            sender.sendMessage(Component.text("NPC '" + targetKey + "' does not exist!", NamedTextColor.RED));
            return 1;
        }
        String npcName = entry.getKey();

        boolean removed = dbManager.removeNPCAction(npcName, "command", commandId);
        if (removed) {
            // Reindexing runs only after a successful removal, and the wrapper is then reloaded so
            // its list matches the database.
            dbManager.reindexNPCActions(npcName, "command");
            reloadSingleNPCFromDB(npcName);
            sender.sendMessage(Component.text("Removed command ID " + commandId + " from NPC '" + npcName + "'!", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Could not find a command with ID " + commandId + "!", NamedTextColor.RED));
        }
        return 1;
    }

    /**
     * Adds a message action to the selected NPC; the text is stored as typed, and the next ID is
     * the current message count, as for commands.
     */
    private int executeSendMessage(CommandSourceStack source, String actionStr, String msg) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }
        String npcName = entry.getKey();

        List<ActionEntry> existingMessages = dbManager.getNPCActions(npcName, "message");
        int nextId = existingMessages.size();
        dbManager.addNPCAction(npcName, "message", actionStr, msg, nextId);
        reloadSingleNPCFromDB(npcName);

        player.sendMessage(Component.text("Added message to NPC '" + npcName + "' with ID: " + nextId + "!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Same flow as executeRemoveCommand, applied to message actions.
     */
    private int executeRemoveMessage(CommandSourceStack source, int messageId, String targetNpcName) {
        CommandSender sender = source.getSender();
        String targetKey = targetNpcName != null && !targetNpcName.isBlank() ? targetNpcName : (sender instanceof Player p ? selectedNPCs.get(p.getUniqueId()) : null);

        if (targetKey == null) {
            sender.sendMessage(Component.text("No NPC selected or specified!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null) {
            sender.sendMessage(Component.text("NPC '" + targetKey + "' does not exist!", NamedTextColor.RED));
            return 1;
        }
        String npcName = entry.getKey();

        boolean removed = dbManager.removeNPCAction(npcName, "message", messageId);
        if (removed) {
            dbManager.reindexNPCActions(npcName, "message");
            reloadSingleNPCFromDB(npcName);
            sender.sendMessage(Component.text("Removed message ID " + messageId + " from NPC '" + npcName + "'!", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Could not find a message with ID " + messageId + "!", NamedTextColor.RED));
        }
        return 1;
    }

    /**
     * Flips gravity from the entity's current state, not the record, then saves the whole row with
     * the new value and refreshes the cache.
     */
    private int executeGravity(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        String key = entry.getKey();
        Entity entity = entry.getValue();

        // The toggle, save and reply run on the entity's scheduler after the command returns.
        runEntityTask(entity, () -> {
            boolean newGravity = !entity.hasGravity();
            entity.setGravity(newGravity);

            NPCRecord rec = npcRegistry.get(key);
            boolean lookAtMe = lookAtMeMap.containsKey(key);
            dbManager.saveNPCData(
                    key,
                    entity.getUniqueId(),
                    entity.getLocation(),
                    rec != null ? rec.skin() : key,
                    rec != null ? rec.action() : null,
                    rec != null ? rec.command() : null,
                    rec != null ? rec.message() : null,
                    rec != null ? rec.invulnerable() : entity.isInvulnerable(),
                    newGravity,
                    rec != null ? rec.immovable() : true,
                    lookAtMe,
                    rec != null ? rec.entityType() : "MANNEQUIN"
            );

            reloadSingleNPCFromDB(key);

            player.sendMessage(Component.text("Toggled gravity to " + newGravity + " for NPC '" + key + "'!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Toggles immovability. Mannequins flip their own flag; other living entities read hasAI, so
     * one with AI on becomes immovable, loses AI and collision, and is saved as immovable true.
     * Any other entity type is refused and nothing is saved.
     */
    private int executeImmovable(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        String key = entry.getKey();
        Entity entity = entry.getValue();

        runEntityTask(entity, () -> {
            boolean newImmovable = false;
            if (entity instanceof Mannequin m) {
                newImmovable = !m.isImmovable();
                m.setImmovable(newImmovable);
            } else if (entity instanceof LivingEntity le) {
                // Non-mannequin living entities are held in place by disabling their AI
                newImmovable = le.hasAI();
                le.setAI(!newImmovable);
                le.setCollidable(!newImmovable);
            } else {
                player.sendMessage(Component.text("This entity type does not support immovable state!", NamedTextColor.RED));
                return;
            }

            NPCRecord rec = npcRegistry.get(key);
            boolean lookAtMe = lookAtMeMap.containsKey(key);
            dbManager.saveNPCData(
                    key,
                    entity.getUniqueId(),
                    entity.getLocation(),
                    rec != null ? rec.skin() : key,
                    rec != null ? rec.action() : null,
                    rec != null ? rec.command() : null,
                    rec != null ? rec.message() : null,
                    rec != null ? rec.invulnerable() : entity.isInvulnerable(),
                    entity.hasGravity(),
                    newImmovable,
                    lookAtMe,
                    rec != null ? rec.entityType() : "MANNEQUIN"
            );

            reloadSingleNPCFromDB(key);

            player.sendMessage(Component.text("Toggled immovable to " + newImmovable + " for NPC '" + key + "'!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Flips invulnerability from the entity's current state and saves it; the other fields come
     * from the cached record.
     */
    private int executeInvulnerable(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        String key = entry.getKey();
        Entity entity = entry.getValue();

        runEntityTask(entity, () -> {
            boolean newInvulnerable = !entity.isInvulnerable();
            entity.setInvulnerable(newInvulnerable);

            NPCRecord rec = npcRegistry.get(key);
            boolean lookAtMe = lookAtMeMap.containsKey(key);
            dbManager.saveNPCData(
                    key,
                    entity.getUniqueId(),
                    entity.getLocation(),
                    rec != null ? rec.skin() : key,
                    rec != null ? rec.action() : null,
                    rec != null ? rec.command() : null,
                    rec != null ? rec.message() : null,
                    newInvulnerable,
                    entity.hasGravity(),
                    rec != null ? rec.immovable() : true,
                    lookAtMe,
                    rec != null ? rec.entityType() : "MANNEQUIN"
            );

            reloadSingleNPCFromDB(key);

            player.sendMessage(Component.text("Toggled invulnerable to " + newInvulnerable + " for NPC '" + key + "'!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Duplicates the selected NPC at the player's position under a new name, including its command
     * and message actions, and selects the copy.
     */
    private int executeCopy(CommandSourceStack source, String newNameRaw) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected source NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        String newName = sanitizeName(newNameRaw);
        if (findEntityEntry(newName) != null) {
            player.sendMessage(Component.text("An NPC with that name already exists!", NamedTextColor.RED));
            return 1;
        }

        NPCRecord srcRec = npcRegistry.get(entry.getKey());
        // No cached record means no fields to copy, so the command stops without a reply.
        if (srcRec == null) return 1;

        boolean srcLookAtMe = lookAtMeMap.containsKey(entry.getKey());
        Location loc = player.getLocation();

        runRegionTask(loc, () -> {
            // The copy starts without a UUID; spawnNpcEntity writes the real one to the database
            // once the entity exists.
            NPCRecord copyRec = new NPCRecord(
                    newName,
                    null,
                    loc,
                    srcRec.skin(),
                    srcRec.action(),
                    srcRec.command(),
                    srcRec.message(),
                    srcRec.invulnerable(),
                    srcRec.gravity(),
                    srcRec.immovable(),
                    srcLookAtMe,
                    srcRec.entityType()
            );

            // The row is written before spawning because spawnNpcEntity stores the new UUID
            // against this name.
            dbManager.saveNPCData(
                    newName,
                    null,
                    loc,
                    srcRec.skin(),
                    srcRec.action(),
                    null,
                    null,
                    srcRec.invulnerable(),
                    srcRec.gravity(),
                    srcRec.immovable(),
                    srcLookAtMe,
                    srcRec.entityType()
            );

            spawnNpcEntity(copyRec);

            // Actions are copied with their original IDs after the spawn, so the wrapper created
            // during spawning has empty lists until the reload below reads them.
            List<ActionEntry> commands = dbManager.getNPCActions(entry.getKey(), "command");
            for (ActionEntry cmd : commands) {
                dbManager.addNPCAction(newName, "command", cmd.actionType(), cmd.content(), cmd.id());
            }
            List<ActionEntry> messages = dbManager.getNPCActions(entry.getKey(), "message");
            for (ActionEntry msg : messages) {
                dbManager.addNPCAction(newName, "message", msg.actionType(), msg.content(), msg.id());
            }

            reloadSingleNPCFromDB(newName);
            selectedNPCs.put(player.getUniqueId(), newName);

            player.sendMessage(Component.text("Copied NPC '" + entry.getKey() + "' to '" + newName + "'!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Teleports the player to the selected NPC; the reply is sent without waiting for
     * teleportAsync to finish.
     */
    private int executeTeleport(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        player.teleportAsync(entry.getValue().getLocation());
        player.sendMessage(Component.text("Teleported to NPC '" + entry.getKey() + "'!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Moves the selected NPC to the player and saves the player's position as its location.
     */
    private int executeTphere(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        Entity entity = entry.getValue();
        runEntityTask(entity, () -> {
            // The old chunk is captured before the teleport so its force-load can be released
            // afterwards.
            Chunk oldChunk = entity.getLocation().getChunk();
            // Move the force-loaded chunk along with the NPC once the teleport completes
            entity.teleportAsync(player.getLocation()).thenRun(() -> {
                runEntityTask(entity, () -> {
                    Chunk newChunk = entity.getLocation().getChunk();
                    // The new chunk is force-loaded before the old one is released, and the old
                    // one is left alone when both are the same chunk.
                    runGlobalTask(() -> {
                        newChunk.setForceLoaded(true);
                        if (!oldChunk.equals(newChunk)) {
                            oldChunk.setForceLoaded(false);
                        }
                    });
                });
            });

            String key = entry.getKey();
            NPCRecord rec = npcRegistry.get(key);
            boolean lookAtMe = lookAtMeMap.containsKey(key);
            // Saved right away with the player's location instead of waiting for the teleport, so
            // the row already holds the destination while the move is in progress.
            dbManager.saveNPCData(
                    key,
                    entity.getUniqueId(),
                    player.getLocation(),
                    rec != null ? rec.skin() : key,
                    rec != null ? rec.action() : null,
                    rec != null ? rec.command() : null,
                    rec != null ? rec.message() : null,
                    entity.isInvulnerable(),
                    entity.hasGravity(),
                    rec != null ? rec.immovable() : true,
                    lookAtMe,
                    rec != null ? rec.entityType() : "MANNEQUIN"
            );

            reloadSingleNPCFromDB(key);

            player.sendMessage(Component.text("Teleported NPC '" + key + "' to you!", NamedTextColor.GREEN));
        });
        return 1;
    }

    /**
     * Toggles look-at by presence in lookAtMeMap, which tickLookAtTask picks up on its next run,
     * then saves the flag so it survives restarts.
     */
    private int executeLookAtMe(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        String targetKey = selectedNPCs.get(player.getUniqueId());
        if (targetKey == null) {
            player.sendMessage(Component.text("No NPC selected!", NamedTextColor.RED));
            return 1;
        }

        Map.Entry<String, Entity> entry = findEntityEntry(targetKey);
        if (entry == null || entry.getValue() == null || !entry.getValue().isValid()) {
            player.sendMessage(Component.text("Selected NPC does not exist!", NamedTextColor.RED));
            return 1;
        }

        String key = entry.getKey();
        Entity entity = entry.getValue();
        boolean newLookAtState;

        if (lookAtMeMap.containsKey(key)) {
            lookAtMeMap.remove(key);
            newLookAtState = false;
            player.sendMessage(Component.text("Disabled continuous look-at for NPC '" + key + "'!", NamedTextColor.YELLOW));
        } else {
            lookAtMeMap.put(key, true);
            newLookAtState = true;
            player.sendMessage(Component.text("Enabled continuous look-at for NPC '" + key + "'!", NamedTextColor.GREEN));
        }

        NPCRecord rec = npcRegistry.get(key);
        dbManager.saveNPCData(
                key,
                entity.getUniqueId(),
                entity.getLocation(),
                rec != null ? rec.skin() : key,
                rec != null ? rec.action() : null,
                rec != null ? rec.command() : null,
                rec != null ? rec.message() : null,
                entity.isInvulnerable(),
                entity.hasGravity(),
                rec != null ? rec.immovable() : true,
                newLookAtState,
                rec != null ? rec.entityType() : "MANNEQUIN"
        );

        // The reload re-derives the look-at entry from the saved flag, keeping the map and the
        // database in step.
        reloadSingleNPCFromDB(key);
        return 1;
    }

    /**
     * Selects the nearest live NPC in the player's world with no distance limit; strict less-than
     * keeps the first of equally distant NPCs.
     */
    private int executeNear(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can execute this command!", NamedTextColor.RED));
            return 1;
        }

        Location pLoc = player.getLocation();
        Entity closest = null;
        String closestName = null;
        double closestDist = Double.MAX_VALUE;

        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            Entity e = entry.getValue();
            if (e != null && e.isValid() && e.getWorld().equals(pLoc.getWorld())) {
                double dist = e.getLocation().distanceSquared(pLoc);
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = e;
                    closestName = entry.getKey();
                }
            }
        }

        if (closest == null) {
            player.sendMessage(Component.text("No NPCs found nearby in this world!", NamedTextColor.RED));
            return 1;
        }

        selectedNPCs.put(player.getUniqueId(), closestName);
        player.sendMessage(Component.text("Selected nearest NPC '" + closestName + "'!", NamedTextColor.GREEN));
        return 1;
    }

    /**
     * Lists only tracked names, so records that never spawned do not appear. Positions print to
     * one decimal, as in "world, 10.5, 64.0, -3.2", and invalid entities show as Unloaded.
     */
    private int executeList(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (entities.isEmpty()) {
            sender.sendMessage(Component.text("There are no registered NPCs.", NamedTextColor.YELLOW));
            return 1;
        }

        sender.sendMessage(Component.text("--- Registered NPCs (" + entities.size() + ") ---", NamedTextColor.GOLD));
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            String key = entry.getKey();
            Entity e = entry.getValue();
            String locStr = (e != null && e.isValid()) ? String.format("%s, %.1f, %.1f, %.1f", e.getWorld().getName(), e.getLocation().getX(), e.getLocation().getY(), e.getLocation().getZ()) : "Unloaded";
            sender.sendMessage(Component.text("• " + key + " - [" + locStr + "]", NamedTextColor.YELLOW));
        }
        return 1;
    }

    private int executeListMigrators(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        if (migratorRegistry.getAll().isEmpty()) {
            sender.sendMessage(Component.text("No migrators are registered.", NamedTextColor.RED));
            return 1;
        }

        sender.sendMessage(Component.text("--- Available Migrators ---", NamedTextColor.GOLD));
        for (Migrator migrator : migratorRegistry.getAll()) {
            sender.sendMessage(Component.text("• " + migrator.getName(), NamedTextColor.YELLOW));
        }
        sender.sendMessage(Component.text("Usage: /npc migrate <migrator>", NamedTextColor.GRAY));
        return 1;
    }

    /**
     * Runs the named migrator synchronously on the calling thread and replies according to its
     * status; the migrated count feeds the session counters only on SUCCESS.
     */
    private int executeMigrate(CommandSourceStack source, String migratorName) {
        CommandSender sender = source.getSender();
        Optional<Migrator> migratorOpt = migratorRegistry.get(migratorName);

        if (migratorOpt.isEmpty()) {
            sender.sendMessage(Component.text("Unknown migrator '" + migratorName + "'.", NamedTextColor.RED));
            sender.sendMessage(Component.text("Available migrators: " + migratorNameList(), NamedTextColor.GRAY));
            return 1;
        }

        Migrator migrator = migratorOpt.get();
        sender.sendMessage(Component.text("Starting " + migrator.getName() + " migration...", NamedTextColor.YELLOW));

        Migrator.MigrationResult result = migrator.migrate(this);

        switch (result.status()) {
            case SUCCESS:
                // Migrators whose name starts with this prefix count toward the second session
                // counter; every other successful one counts toward the first.
                if (migrator.getName().startsWith("fancynpcs")) {
                    sessionMigratedFancyNpcs += result.migratedCount();
                } else {
                    sessionMigratedCitizens += result.migratedCount();
                }
                sender.sendMessage(Component.text(result.message(), NamedTextColor.GREEN));
                break;
            case NOTHING_TO_MIGRATE:
                sender.sendMessage(Component.text(result.message(), NamedTextColor.GRAY));
                break;
            case SOURCE_UNAVAILABLE:
            case FAILED:
                sender.sendMessage(Component.text(result.message(), NamedTextColor.RED));
                break;
        }

        return 1;
    }

    /**
     * Comma-separated migrator names for the unknown-migrator reply.
     */
    private String migratorNameList() {
        List<String> names = new ArrayList<>();
        for (Migrator migrator : migratorRegistry.getAll()) {
            names.add(migrator.getName());
        }
        return String.join(", ", names);
    }

    /**
     * Saves current entity positions and flags first, so the reload keeps changes made since the
     * last load, then queues the full reload. The success reply is sent once loadPersistentNPCs
     * returns, but the respawns it queues per region may still be pending.
     */
    private int executeReload(CommandSourceStack source) {
        source.getSender().sendMessage(Component.text("Reloading NPC configuration and entities...", NamedTextColor.YELLOW));
        saveEntityStateToDB();
        runGlobalTask(() -> {
            loadPersistentNPCs();
            source.getSender().sendMessage(Component.text("NPC data reloaded successfully!", NamedTextColor.GREEN));
        });
        return 1;
    }
}
