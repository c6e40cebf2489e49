// Stand-in for Minecraft's PlacedFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.empty()), random, origin);
    }

    /** Runs the origin through each modifier in turn and places the feature at every position that comes out. */
    public boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        }
        ConfiguredFeature<?, ?> configured = feature.value();
        boolean[] placed = {false};
        positions.forEach(pos -> {
            if (configured.place(context.getLevel(), context.generator(), random, pos)) {
                placed[0] = true;
            }
        });
        return placed[0];
    }
}
