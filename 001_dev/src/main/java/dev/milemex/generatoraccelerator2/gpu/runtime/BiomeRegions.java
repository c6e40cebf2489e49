package dev.milemex.generatoraccelerator2.gpu.runtime;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/**
 * Read access to one biome source's R-trees and its own biome resolution.
 */
public interface BiomeRegions {

    /** The host source's trees. */
    Climate.RTree<Holder<Biome>>[] trees();

    /** The region the host resolves for the given position. */
    int region(int q0, int q1);

    /** The biome the host resolves for {@code target} at the given position. */
    Holder<Biome> find(Climate.TargetPoint target, int x, int y, int z);

    /** Whether the host defers resolution of {@code biome}. */
    boolean deferred(Holder<Biome> biome);
}
