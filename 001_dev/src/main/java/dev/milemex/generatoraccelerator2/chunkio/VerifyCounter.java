package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Sampled comparison against the reference path, tallied over the whole run.
 * The first mismatches are logged and the totals are reported at every power
 * of ten checks. Off unless
 * {@code -Dgeneratoraccelerator2.verify.<name>=N} samples every Nth call.
 */
public final class VerifyCounter {
    private static final Logger LOGGER = Ga2Log.get("Verify");

    private final String name;
    private final int every;
    private final AtomicLong seen = new AtomicLong();
    private final AtomicLong checked = new AtomicLong();
    private final AtomicLong differing = new AtomicLong();

    public VerifyCounter(String name) {
        this.name = name;
        this.every = Integer.getInteger("generatoraccelerator2.verify." + name, 0);
    }

    public boolean enabled() {
        return every > 0;
    }

    public boolean sample() {
        return every > 0 && seen.incrementAndGet() % every == 0;
    }

    public void result(boolean same, Object where, Object expected, Object got) {
        long c = checked.incrementAndGet();
        // Only the first 10 mismatches are logged. Later ones are still counted.
        if (!same && differing.incrementAndGet() <= 10) {
            LOGGER.warn("{} mismatch at {}: expected {}, got {}", name, where, expected, got);
        }
        // Logs totals when c is a power of ten, e.g. at 1, 10 and 100 checks.
        for (long p = 1; p <= c; p *= 10) {
            if (p == c) {
                LOGGER.info("{}: {} checked, {} mismatched", name, c, differing.get());
                break;
            }
        }
    }
}
