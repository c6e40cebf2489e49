package dev.milemex.generatoraccelerator2.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * Per-thread random instances reused by structure placement instead of
 * allocating new ones for every call.
 */
public final class PlacementRandoms {
    private PlacementRandoms() {}

    /** Reused per thread; keeps whatever state the last caller left in it. */
    private static final ThreadLocal<WorldgenRandom> WORLDGEN =
            ThreadLocal.withInitial(() -> new WorldgenRandom(new LegacyRandomSource(0L)));

    private static final ThreadLocal<LegacyRandomSource> LEGACY =
            ThreadLocal.withInitial(() -> new LegacyRandomSource(0L));

    /** This thread's shared WorldgenRandom over a legacy source. */
    public static WorldgenRandom worldgen() {
        return WORLDGEN.get();
    }

    /** This thread's legacy random, reseeded with {@code seed}, without the allocation. */
    public static RandomSource legacy(long seed) {
        LegacyRandomSource random = LEGACY.get();
        // Returns the same instance each call on a thread, so a caller must finish with it before
        // another legacy() call reseeds it.
        random.setSeed(seed);
        return random;
    }
}
