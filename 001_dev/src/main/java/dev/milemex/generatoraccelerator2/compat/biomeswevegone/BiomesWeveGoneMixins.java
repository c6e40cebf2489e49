package dev.milemex.generatoraccelerator2.compat.biomeswevegone;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The known BWG mixins that overlap GA2's replaced steps, with what still
 * happens to their features.
 */
public final class BiomesWeveGoneMixins {
    public static final String MOD_ID = "biomeswevegone";

    /** Fills the columns of Shattered Glacier and Eroded Borealis chunks. */
    public static final String SURFACE = "net.potionstudios.biomeswevegone.mixin.SurfaceSystemMixin";

    /** Builds Crag Garden and Basalt Barrera terrain, from its custom surface step. */
    public static final String STEP = "net.potionstudios.biomeswevegone.mixin.ChunkStatusTasksMixin";

    private BiomesWeveGoneMixins() {
    }

    /**
     * Each entry ties a GA2 step to the BWG mixin class and handler names that touch it. The
     * surface mixin appears twice because it overlaps both the CPU and the GPU surface step.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(
                    MOD_ID,
                    "surface.buildSurface",
                    SURFACE,
                    Set.of("injectShatteredGlacierExtension"),
                    "Shattered Glacier and Eroded Borealis surfaces still generate. "
                            + "GA2 runs them inside its own faster surface step."),
            new KnownMixins.Entry(
                    MOD_ID,
                    "gpu.surface",
                    SURFACE,
                    Set.of("injectShatteredGlacierExtension"),
                    "Shattered Glacier and Eroded Borealis surfaces still generate. "
                            + "Their chunks build the surface on the CPU, the others on the GPU."),
            new KnownMixins.Entry(
                    MOD_ID,
                    "scheduling.surfaceStepBody",
                    STEP,
                    Set.of("injectExtensions"),
                    "Crag Garden and Basalt Barrera terrain still generates. GA2 "
                            + "builds it on the same worker thread, right before the surface step."));
}
