/*
 * Keeps migrators keyed by lower-cased name in registration order. Lookup, registration and
 * removal are all case-insensitive, and null arguments are ignored.
 */
package me.meldario.work.npcs.migrator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MigratorRegistry {

    private final Map<String, Migrator> migrators = new LinkedHashMap<>();

    public void register(Migrator migrator) {
        if (migrator == null) {
            return;
        }
        // Registering a name that differs only in case replaces the earlier migrator but keeps its
        // original position.
        migrators.put(migrator.getName().toLowerCase(), migrator);
    }

    public void unregister(String name) {
        if (name == null) {
            return;
        }
        migrators.remove(name.toLowerCase());
    }

    public Optional<Migrator> get(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(migrators.get(name.toLowerCase()));
    }

    public Collection<Migrator> getAll() {
        // Returns the map's live values view in registration order, not a copy.
        return migrators.values();
    }
}
