// Stand-in for the Bukkit configuration API (Paper is not on Maven Central): a section of dotted-path values, on SnakeYAML.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * An empty path gives null here, where Bukkit returns the section itself.
     */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /**
     * Defaults are never consulted, so contains and isSet agree; in Bukkit, contains also counts a
     * default value.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return contains(path);
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) section.map.remove(key);
        else section.map.put(key, value instanceof Map<?, ?> m ? fromMap(m) : value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        if (value instanceof Boolean b) return b;
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return def;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        }
        return result;
    }

    /**
     * The deep flag is ignored, so only this section's own keys come back; Bukkit with true also
     * lists nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = fromMap(map);
        set(path, section);
        return section;
    }

    /** Builds a section from a plain map: keys become Strings, nested maps become sections, lists stay raw. */
    protected static ConfigurationSection fromMap(Map<?, ?> source) {
        ConfigurationSection section = new ConfigurationSection();
        section.fill(source);
        return section;
    }

    protected void fill(Map<?, ?> source) {
        for (Map.Entry<?, ?> e : source.entrySet()) {
            Object value = e.getValue();
            map.put(String.valueOf(e.getKey()), value instanceof Map<?, ?> m ? fromMap(m) : value);
        }
    }

    /** Turns the section tree back into plain nested maps (for saving). */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            result.put(e.getKey(), value instanceof ConfigurationSection s ? s.toMap() : value);
        }
        return result;
    }
}
