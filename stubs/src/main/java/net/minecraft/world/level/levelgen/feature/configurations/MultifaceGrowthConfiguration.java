// Stand-in for Minecraft's MultifaceGrowthConfiguration: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MultifaceSpreadeableBlock;

public class MultifaceGrowthConfiguration implements FeatureConfiguration {
    public final MultifaceSpreadeableBlock placeBlock;
    public final int searchRange;
    public final float chanceOfSpreading;
    public final HolderSet<Block> canBePlacedOn;
    public final ObjectArrayList<Direction> validDirections;

    /**
     * Takes the direction list as given; the game's constructor builds it from floor, ceiling and
     * wall flags and keeps those flags as fields.
     */
    public MultifaceGrowthConfiguration(MultifaceSpreadeableBlock placeBlock, int searchRange, float chanceOfSpreading,
            HolderSet<Block> canBePlacedOn, List<Direction> validDirections) {
        this.placeBlock = placeBlock;
        this.searchRange = searchRange;
        this.chanceOfSpreading = chanceOfSpreading;
        this.canBePlacedOn = canBePlacedOn;
        this.validDirections = new ObjectArrayList<>(validDirections);
    }

    public List<Direction> getShuffledDirectionsExcept(RandomSource random, Direction excluded) {
        List<Direction> list = new ArrayList<>(validDirections);
        list.remove(excluded);
        shuffle(list, random);
        return list;
    }

    public List<Direction> getShuffledDirections(RandomSource random) {
        List<Direction> list = new ArrayList<>(validDirections);
        shuffle(list, random);
        return list;
    }

    private static void shuffle(List<Direction> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            list.set(i - 1, list.set(random.nextInt(i), list.get(i - 1)));
        }
    }
}
