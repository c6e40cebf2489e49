package dev.milemex.generatoraccelerator2.scheduling;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Where a chunk spends its time between steps and in them. Off by default:
 *
 * {@code -Dgeneratoraccelerator2.stepTrace=true}
 */
public final class StepTrace {

    public static final boolean ENABLED =
        Boolean.getBoolean("generatoraccelerator2.stepTrace");

    private static final int N = 16;

    /** Per status: time waited, time run, steps run, and waits recorded. */
    private static final LongAdder[] GAP = adders();
    private static final LongAdder[] RUN = adders();
    private static final LongAdder[] COUNT = adders();
    private static final LongAdder[] GAPPED = adders();

    /** Per chunk: {@code long[]{when it last finished a step, when its first step began}}. */
    private static final ConcurrentHashMap<Long, long[]> CHUNKS = new ConcurrentHashMap<>();
    private static final LongAdder LIFE = new LongAdder();
    private static final LongAdder LIVES = new LongAdder();

    private StepTrace() {}

    private static LongAdder[] adders() {
        LongAdder[] a = new LongAdder[N];
        for (int i = 0; i < N; i++) {
            a[i] = new LongAdder();
        }
        return a;
    }

    private static long key(ChunkPos pos) {
        // Multiplies the packed position to spread the keys; the result only needs to be distinct
        // per chunk.
        return pos.pack() * 0x9E3779B97F4A7C15L;
    }

    /** Records the wait since the chunk's last step and returns the start time. */
    public static long begin(ChunkStatus status, ChunkPos pos) {
        long now = System.nanoTime();
        // The first begin for a chunk records its start time; last stays 0, so no wait is counted
        // for its first step.
        long[] c = CHUNKS.computeIfAbsent(key(pos), k -> new long[]{0, now});
        long last = c[0];
        // Status indices of 15 and above share the last slot.
        int i = Math.min(status.getIndex(), N - 1);
        if (last != 0) {
            GAP[i].add(now - last);
            GAPPED[i].increment();
        }
        return now;
    }

    /**
     * Records the step's run time. A chunk reaching full adds the time since its
     * first step and is forgotten.
     */
    public static void end(ChunkStatus status, ChunkPos pos, long start) {
        long now = System.nanoTime();
        int i = Math.min(status.getIndex(), N - 1);
        RUN[i].add(now - start);
        COUNT[i].increment();
        // A chunk with no begin recorded, or one already forgotten, adds run time but no life
        // time.
        long[] c = CHUNKS.get(key(pos));
        if (c != null) {
            c[0] = now;
            if (status == ChunkStatus.FULL) {
                LIFE.add(now - c[1]);
                LIVES.increment();
                // Entries are removed only at FULL. Chunks that never reach it stay in CHUNKS, and
                // reset does not clear them.
                CHUNKS.remove(key(pos));
            }
        }
    }

    public static void reset() {
        for (int i = 0; i < N; i++) {
            GAP[i].reset();
            RUN[i].reset();
            COUNT[i].reset();
            GAPPED[i].reset();
        }
        LIFE.reset();
        LIVES.reset();
    }

    /** Average wait and run time per status, then the average time from first step to full. */
    public static String report() {
        StringBuilder b = new StringBuilder("step trace (avg ms waited before / spent in):");
        for (ChunkStatus s : ChunkStatus.getStatusList()) {
            int i = Math.min(s.getIndex(), N - 1);
            long n = COUNT[i].sum();
            long g = GAPPED[i].sum();
            if (n == 0) {
                continue;
            }
            b.append(String.format(Locale.ROOT, " %s %.1f/%.1f",
                s.getName(),
                g == 0 ? 0 : GAP[i].sum() / 1e6 / g,
                RUN[i].sum() / 1e6 / n));
        }
        long lives = LIVES.sum();
        b.append(String.format(Locale.ROOT,
            "; first step to full avg %.0f ms over %d chunks",
            lives == 0 ? 0 : LIFE.sum() / 1e6 / lives, lives));
        return b.toString();
    }
}
