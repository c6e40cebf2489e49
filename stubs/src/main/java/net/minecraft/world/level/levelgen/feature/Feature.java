// Stand-in for Minecraft's Feature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {

    public abstract boolean place(FeaturePlaceContext<FC> context);

    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return level.ensureCanWrite(origin)
                && place(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }

    public static Predicate<BlockState> isReplaceable(TagKey<Block> cannotReplace) {
        return state -> !state.is(cannotReplace);
    }
}
