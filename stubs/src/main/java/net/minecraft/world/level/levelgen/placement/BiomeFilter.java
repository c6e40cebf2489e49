// Stand-in for Minecraft's BiomeFilter: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementFilter {

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        // Throws NoSuchElementException when empty; the game throws IllegalStateException.
        PlacedFeature top = context.topFeature().orElseThrow();
        return context.generator().getBiomeGenerationSettings(context.getLevel().getBiome(pos)).hasFeature(top);
    }
}
