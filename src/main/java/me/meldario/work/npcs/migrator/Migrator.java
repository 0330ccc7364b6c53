/*
 * Defines the shared shape of every migrator: a fixed name that the subclass supplies and a
 * migrate method returning a MigrationResult. The result's factory methods fix the status, and
 * each non-success factory sets the migrated count to 0.
 */
package me.meldario.work.npcs.migrator;

import me.meldario.work.npcs.NPCS;

public abstract class Migrator {

    private final String name;

    protected Migrator(String name) {
        this.name = name;
    }

    /**
     * Final, so the registry key derived from this name cannot be changed by a subclass.
     */
    public final String getName() {
        return name;
    }

    public abstract MigrationResult migrate(NPCS plugin);

    /**
     * Only success carries a nonzero migratedCount; the message is free text for display.
     */
    public record MigrationResult(Status status, int migratedCount, String message) {
        
        public enum Status {
            SUCCESS, NOTHING_TO_MIGRATE, SOURCE_UNAVAILABLE, FAILED
        }

        public static MigrationResult success(int migratedCount, String message) {
            return new MigrationResult(Status.SUCCESS, migratedCount, message);
        }

        public static MigrationResult nothingToMigrate(String message) {
            return new MigrationResult(Status.NOTHING_TO_MIGRATE, 0, message);
        }

        public static MigrationResult sourceUnavailable(String message) {
            return new MigrationResult(Status.SOURCE_UNAVAILABLE, 0, message);
        }

        public static MigrationResult failed(String message) {
            return new MigrationResult(Status.FAILED, 0, message);
        }
    }
}
