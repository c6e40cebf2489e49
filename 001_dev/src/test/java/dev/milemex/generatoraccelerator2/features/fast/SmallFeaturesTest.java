package dev.milemex.generatoraccelerator2.features.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.features.region.Regions;
import dev.milemex.generatoraccelerator2.features.region.Regions.Region;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The small decoration fast paths against the game's own features, in a region of stand-in chunks. */
class SmallFeaturesTest {

    @Test
    void springFastPathPlacesTheSpringsTheGameDoes() {
        HolderSet<Block> rock = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
        List<SpringConfiguration> configs = List.of(
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), true, 4, 1, rock),
                new SpringConfiguration(Fluids.LAVA.defaultFluidState(), true, 5, 0, rock),
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), false, 3, 2, rock));
        for (long seed = 1; seed <= 4; seed++) {
            Region plain = Regions.region(seed);
            Region fast = Regions.region(seed);
            SpringFeature feature = new SpringFeature();
            RandomSource random = RandomSource.create(seed);
            int placed = 0;
            for (int i = 0; i < 400; i++) {
                BlockPos origin = new BlockPos(random.nextInt(24) - 4, 1 + random.nextInt(14), random.nextInt(24) - 4);
                SpringConfiguration config = configs.get(i % configs.size());
                boolean game = feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, random, origin, config));
                boolean ours = SmallFeatures.spring(new FeaturePlaceContext<>(Optional.empty(), fast, null, random, origin, config), fast);
                assertEquals(game, ours, "seed " + seed + " at " + origin + " with " + config.rockCount + "/" + config.holeCount);
                if (game) placed++;
            }
            assertTrue(placed > 5, "springs placed: " + placed);
            Regions.assertSameBlocks(plain, fast);
            assertEquals(Regions.fluidTicks(plain), Regions.fluidTicks(fast));
        }
    }
}
