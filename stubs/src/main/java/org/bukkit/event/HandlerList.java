// Stand-in for the Paper API (not on Maven Central): the handlers of one event class, run in priority order.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(EventHandler settings, Listener listener, Method method, BiConsumer<String, Throwable> errors) {
    }

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            ALL.forEach(list -> list.handlers.clear());
        }
    }

    public synchronized void register(Listener listener, Method method, BiConsumer<String, Throwable> errors) {
        handlers.add(new Handler(method.getAnnotation(EventHandler.class), listener, method, errors));
        handlers.sort(Comparator.comparing(h -> h.settings().priority()));
    }

    public void call(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        for (Handler h : snapshot) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                // The message names the listener's class, where Bukkit names the plugin; as in
                // Bukkit, the failure is reported and later handlers still run.
                h.errors().accept("Could not pass event " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
