// Stand-in for the Paper API (not on Maven Central): a plugin's lifecycle event handlers, run when the server fires their event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LifecycleEventManager<O> {
    private final List<Handler<?>> handlers = new ArrayList<>();

    private record Handler<E>(LifecycleEventType<E> type, Consumer<? super E> handler) {
    }

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(new Handler<>(type, handler));
    }

    @SuppressWarnings("unchecked")
    public <E> void callEvent(LifecycleEventType<E> type, E event) {
        for (Handler<?> registered : List.copyOf(handlers)) {
            if (registered.type() == type) ((Handler<E>) registered).handler().accept(event);
        }
    }
}
