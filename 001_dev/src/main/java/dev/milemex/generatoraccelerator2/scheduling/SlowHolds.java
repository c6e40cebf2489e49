package dev.milemex.generatoraccelerator2.scheduling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The slowest holds seen so far, kept so they can be named later. Only holds longer
 * than the shortest kept one take the lock, so the check is cheap for short holds.
 */
public final class SlowHolds {

    private record Hold(long nanos, long queuedNanos, Object dimension, Object pos) {}

    private final Hold[] holds;
    /**
     * Read without the lock as a cheap filter. A stale value only lets an extra offer take the
     * lock, where the full check repeats.
     */
    private volatile long shortest;

    /**
     * A size of 0 makes every offer fail when it indexes slot -1, so size must be at least 1.
     */
    public SlowHolds(int size) {
        this.holds = new Hold[size];
    }

    /** Keeps the hold if it ranks among the slowest kept. {@code dimension} and {@code pos} stay references, described only when {@link #describe} runs. */
    public void offer(long nanos, long queuedNanos, Object dimension, Object pos) {
        // While any slot is empty, shortest is 0, so every positive hold gets through until the
        // array fills.
        if (nanos <= shortest) {
            return;
        }
        synchronized (this) {
            // Picks the first empty slot, or else the slot with the shortest hold, as the one to
            // replace.
            int at = -1;
            for (int i = 0; i < holds.length; i++) {
                if (holds[i] == null) {
                    at = i;
                    break;
                }
                if (at < 0 || holds[i].nanos < holds[at].nanos) {
                    at = i;
                }
            }
            // Replaces only if the new hold is longer, so a hold that lost a race on shortest
            // cannot push out a longer one.
            if (holds[at] == null || holds[at].nanos < nanos) {
                holds[at] = new Hold(nanos, queuedNanos, dimension, pos);
            }
            // An empty slot counts as 0. For example, with 3 slots holding 5 ms, 8 ms and empty,
            // shortest stays 0.
            long min = Long.MAX_VALUE;
            for (Hold h : holds) {
                min = Math.min(min, h == null ? 0 : h.nanos);
            }
            shortest = min;
        }
    }

    /** The kept holds, longest first. */
    public synchronized String describe() {
        List<Hold> list = new ArrayList<>();
        for (Hold h : holds) {
            if (h != null) {
                list.add(h);
            }
        }
        if (list.isEmpty()) {
            return "-";
        }
        // Sorts longest first; equal holds keep no particular order.
        list.sort((a, b) -> Long.compare(b.nanos, a.nanos));
        StringBuilder sb = new StringBuilder();
        for (Hold h : list) {
            sb.append(sb.isEmpty() ? "" : "; ")
                .append(String.format(
                    Locale.ROOT, "%.0f ms (queued %.0f) at %s %s",
                    h.nanos / 1e6, h.queuedNanos / 1e6, h.dimension, h.pos));
        }
        return sb.toString();
    }

    public synchronized void reset() {
        Arrays.fill(holds, null);
        // Resetting shortest to 0 together with the slots lets the next offers refill them.
        shortest = 0;
    }
}
