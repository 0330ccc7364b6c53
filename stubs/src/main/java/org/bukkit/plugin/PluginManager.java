// Stand-in for the Paper API (not on Maven Central): enables plugins, registers their listeners and calls events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public PluginManager() {
        HandlerList.unregisterAll();
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugin.setEnabled(false);
        }
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
        for (int i = reversed.size() - 1; i >= 0; i--) {
            reversed.get(i).setEnabled(false);
        }
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Registers each @EventHandler method into the handler list of the event class that declares getHandlerList(). */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so non-public handlers are missed, and a disabled
        // plugin is not refused; Bukkit also registers private declared handlers and throws for a
        // disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            if (method.getAnnotation(EventHandler.class) == null || method.getParameterCount() != 1) continue;
            for (Class<?> type = method.getParameterTypes()[0]; Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
                try {
                    HandlerList handlers = (HandlerList) type.getDeclaredMethod("getHandlerList").invoke(null);
                    handlers.register(listener, method, (message, error) -> plugin.getLogger().log(Level.SEVERE, message, error));
                    break;
                } catch (NoSuchMethodException e) {
                    // the handlers are the superclass's
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }
}
