/*
 * Declares the one Nature's Spirit mixin this code expects, SurfaceBuilderMixin, and one entry
 * linking it to the "surface.buildSurface" key, its injectPillars member and the message shown for
 * it.
 */
package dev.milemex.generatoraccelerator2.compat.naturespirit;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Known mixin descriptors for Nature's Spirit. */
public final class NaturesSpiritMixins {

    public static final String MOD_ID = "natures_spirit";

    /**
     * NaturesSpiritSurface registers its column hooks under this same string, which ties the two
     * classes together.
     */
    public static final String SURFACE = "net.hibiscus.naturespirit.mixin.SurfaceBuilderMixin";

    private NaturesSpiritMixins() { }

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "surface.buildSurface",
                    NaturesSpiritMixins.SURFACE, Set.of("injectPillars"),
                    "Nature's Spirit's pillars still generate. GA2 runs them inside its own faster surface step."));
}
