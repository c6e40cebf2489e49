/*
 * Declares the known-mixin entries for the mod whose id is "environmental". One surface mixin
 * class and its three handler names are listed twice, once under "surface.buildSurface" and once
 * under "gpu.surface", each with its own message. EnvironmentalSurface reads SURFACE and the
 * handler names to build its column hooks.
 */
package dev.milemex.generatoraccelerator2.compat.environmental;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

public final class EnvironmentalMixins {
    public static final String MOD_ID = "environmental";
    /**
     * Environmental's pine-barren raised-stone pass, with handlers {@code buildSurface},
     * {@code collectRaises} and {@code generateRaisedStone}. Recorded for both the
     * {@code surface.buildSurface} and {@code gpu.surface} paths.
     */
    public static final String SURFACE =
            "com.teamabnormals.environmental.core.mixin.SurfaceSystemMixin";
    /**
     * HEAD, COLUMN and END form the handler set of both entries and are also the names
     * EnvironmentalSurface resolves to method handles.
     */
    public static final String HEAD = "buildSurface";
    public static final String COLUMN = "collectRaises";
    public static final String END = "generateRaisedStone";

    private EnvironmentalMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "surface.buildSurface", SURFACE,
                    Set.of(HEAD, COLUMN, END),
                    "Environmental's raised stone in pine barrens still generates. GA2 runs "
                    + "it inside its own faster surface step."),
            new KnownMixins.Entry(MOD_ID, "gpu.surface", SURFACE,
                    Set.of(HEAD, COLUMN, END),
                    "Environmental's raised stone in pine barrens still generates where the GPU "
                    + "builds the surface. GA2 notes the raises first and places the stone after."));
}
