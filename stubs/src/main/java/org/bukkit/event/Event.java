// Stand-in for the Paper API (not on Maven Central): an event; the class that declares getHandlerList() owns the handlers its subclasses reach.
package org.bukkit.event;

/**
 * Paper's Event also has getEventName and an async flag, which this stub does not.
 */
public abstract class Event {
    public abstract HandlerList getHandlers();
}
