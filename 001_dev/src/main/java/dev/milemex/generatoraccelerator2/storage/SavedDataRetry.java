package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Keeps saving level data when the data is changed by another thread while it
 * is being encoded: the encode is retried a few times before giving up.
 */
public final class SavedDataRetry {

    private SavedDataRetry() {
    }

    private static final Logger LOGGER = Ga2Log.get("Storage");

    /** Tries before the exception is passed on. */
    static final int ATTEMPTS = 8;

    /** Saves whose attempt met a changing map and went again. */
    public static final LongAdder RETRIED = new LongAdder();

    /** The warning is logged only once. */
    private static volatile boolean logged;

    /**
     * Runs the encode, and goes again if another thread changed the data meanwhile.
     *
     * @param data only named in the warning
     *
     * @throws ConcurrentModificationException when all {@link #ATTEMPTS} failed
     */
    public static <T> T encode(Object data, Supplier<T> encode) {
        for (int tried = 1; ; tried++) {
            try {
                // The whole encode runs again from the start; any result from the failed attempt
                // is thrown away.
                return encode.get();
            } catch (ConcurrentModificationException e) {
                if (tried >= ATTEMPTS) {
                    throw e;
                }
                RETRIED.increment();
                if (!logged) {
                    logged = true;
                    LOGGER.warn("{} changed by another thread while saved -> encoded again", data.getClass().getName());
                }
                // Yields to give the other thread a chance to finish its change before the next
                // attempt.
                Thread.yield();
            }
        }
    }
}
