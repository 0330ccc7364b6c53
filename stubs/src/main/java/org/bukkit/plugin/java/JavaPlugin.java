// Stand-in for the Paper API (not on Maven Central): a plugin's main class, set up by the server that loads it.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(server.getPluginsFolder(), description.getName());
        this.logger = server.createLogger(description.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Public here, while Bukkit's setEnabled is protected and is called by the plugin loader.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public final String getName() { return description.getName(); }
    public final Server getServer() { return server; }
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycleManager; }
    @Override
    public final PluginDescriptionFile getDescription() { return description; }
    @Override
    public final boolean isEnabled() { return enabled; }
    @Override
    public final File getDataFolder() { return dataFolder; }
    @Override
    public final Logger getLogger() { return logger; }
}
