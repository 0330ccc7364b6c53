// Stand-in for the Bukkit configuration API (Paper is not on Maven Central): the header and copy-defaults options of a YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;
    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        if (copyDefaults) config.copyDefaults();
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
