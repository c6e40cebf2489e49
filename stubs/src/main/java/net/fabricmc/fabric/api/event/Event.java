// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(array());
    }

    /**
     * A null listener is accepted here, unlike Fabric API, which throws.
     */
    public synchronized void register(T listener) {
        listeners.add(listener);
        invoker = invokerFactory.apply(array());
    }

    /** Calls every registered listener in registration order. */
    public T invoker() {
        return invoker;
    }

    @SuppressWarnings("unchecked")
    private T[] array() {
        return listeners.toArray((T[]) Array.newInstance(type, 0));
    }
}
