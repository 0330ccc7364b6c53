// Stand-in for the Paper API (not on Maven Central): a kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    LifecycleEventType() {
    }
}
