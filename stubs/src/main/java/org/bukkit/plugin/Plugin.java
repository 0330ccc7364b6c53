// Stand-in for the Paper API (not on Maven Central): a plugin as the server and bStats see it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Paper's Plugin interface declares many more methods than these four.
 */
public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();
}
