package dev.milemex.generatoraccelerator2.view;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** GPU buffer allocations, for the debug screen. */
public final class VramStats {
    private VramStats() {}

    /** Bytes held in live section vertex buffers. */
    public static final LongAdder HELD = new LongAdder();

    /** Bytes handed back by freeing stale section meshes. */
    public static final AtomicLong FREED = new AtomicLong();

    /** Bytes handed back by evicting the meshes of long-hidden sections. */
    public static final AtomicLong EVICTED = new AtomicLong();
}
