package dev.milemex.generatoraccelerator2.memory;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One value per thread, handed to {@code retire} once its thread is gone.
 *
 * <p>Whenever a thread makes its value, the values of threads that have died or
 * been collected are removed and retired first.
 */
public final class ThreadEntries<T> {

    /** A value with a weak reference to its owning thread. */
    private record Entry<T>(WeakReference<Thread> owner, T value) {
    }

    /** All values not yet retired. */
    private final Queue<Entry<T>> all = new ConcurrentLinkedQueue<>();

    private final ThreadLocal<T> local;

    private final Consumer<T> retire;

    public ThreadEntries(Supplier<T> make, Consumer<T> retire) {
        this.retire = retire;
        // The initializer runs once per thread, on its first get; pruning first lets values of
        // dead threads be retired before a new one is added.
        this.local = ThreadLocal.withInitial(() -> {
            prune();
            T value = make.get();
            // The thread is held weakly, so an entry does not keep its finished thread reachable.
            all.add(new Entry<>(new WeakReference<>(Thread.currentThread()), value));
            return value;
        });
    }

    /**
     * The value of the current thread, made on first use.
     */
    public T get() {
        return local.get();
    }

    /**
     * Runs {@code action} on every value not yet retired, including those of dead
     * threads that have not been pruned yet.
     */
    public void forEach(Consumer<T> action) {
        // Weakly consistent iteration: values added or retired during the loop may or may not be
        // seen.
        for (Entry<T> e : all) {
            action.accept(e.value());
        }
    }

    /** Retires all values whose thread is gone. */
    private void prune() {
        for (Entry<T> e : all) {
            Thread t = e.owner().get();
            // A thread still alive keeps its value; a cleared reference or a finished thread both
            // count as gone.
            if (t != null && t.isAlive()) {
                continue;
            }
            // Only the pruner that removes the entry retires it, so no value is retired twice.
            if (all.remove(e)) {
                retire.accept(e.value());
            }
        }
    }
}
