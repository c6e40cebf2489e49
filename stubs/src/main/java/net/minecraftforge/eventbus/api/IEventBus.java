// Stand-in for Forge EventBus's IEventBus: only listeners added as consumers, and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls every listener of the event's type or a supertype; false, as no event here is cancelled. */
    boolean post(Event event);
}
