package dev.milemex.generatoraccelerator2;

import java.util.ArrayList;
import java.util.List;

/**
 * User-facing notices collected at start-up (for example by the compat modules during
 * {@code GeneratorAccelerator.init}); the loader entry takes them and shows them as loading warnings
 * or title-screen alerts.
 */
public final class Notices {

    /**
     * A plain list that only post and take touch, both under the class lock.
     */
    private static final List<String> PENDING = new ArrayList<>();

    private Notices() {
    }

    /** Queues a notice; every post is kept, in order. */
    public static synchronized void post(String message) {
        PENDING.add(message);
    }

    /** Every pending notice, oldest first; the queue is empty afterwards. Never null. */
    public static synchronized List<String> take() {
        // Copy before clear, so the returned unmodifiable list keeps the notices once the queue is
        // emptied.
        List<String> taken = List.copyOf(PENDING);
        PENDING.clear();
        return taken;
    }
}
