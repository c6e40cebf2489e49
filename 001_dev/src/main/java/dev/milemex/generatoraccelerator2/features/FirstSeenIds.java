package dev.milemex.generatoraccelerator2.features;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Ids in the order they were first seen, deduplicated with a 64-bit mask
 * (ids are expected below 64).
 */
public final class FirstSeenIds implements IntConsumer {

    private static final ThreadLocal<Levels> LEVELS =
        ThreadLocal.withInitial(Levels::new);

    /**
     * The item array starts at two slots and doubles when the nesting goes deeper, for example 2
     * to 4 on the third level.
     */
    private static final class Levels {
        FirstSeenIds[] items = new FirstSeenIds[2];
        int depth;
    }

    /**
     * One instance per nesting level on this thread, reset and reused across
     * calls; pair each call with {@link #give()}.
     */
    public static FirstSeenIds take() {
        Levels l = LEVELS.get();
        // Instances are kept after give(), so deeper levels reuse them; the reset below means a
        // taken instance never holds ids from an earlier use.
        if (l.depth == l.items.length) {
            l.items = Arrays.copyOf(l.items, l.depth * 2);
        }
        FirstSeenIds s = l.items[l.depth];
        if (s == null) {
            s = l.items[l.depth] = new FirstSeenIds();
        }
        l.depth++;
        s.mask = 0L;
        s.count = 0;
        return s;
    }

    public static void give() {
        // Every give() must match a take() on the same thread; a missing call leaves the depth too
        // high, and an extra one makes it negative.
        LEVELS.get().depth--;
    }

    private long mask;

    /** Ids in the order they were first seen; read {@code count} entries only. */
    public int count;

    public final int[] order = new int[64];

    private FirstSeenIds() {}

    @Override
    public void accept(int id) {
        // Java masks the shift count to six bits, so id 64 maps to the same bit as id 0 and is
        // dropped as a duplicate. The 64-slot order array assumes the same range.
        long bit = 1L << id;
        if ((mask & bit) == 0L) {
            mask |= bit;
            order[count++] = id;
        }
    }
}
