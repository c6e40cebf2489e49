// Stand-in for Minecraft's RandomizedIntStateProvider: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class RandomizedIntStateProvider extends BlockStateProvider {
    private final BlockStateProvider source;
    private final String propertyName;
    @Nullable
    private IntegerProperty property;
    private final IntProvider values;

    public RandomizedIntStateProvider(BlockStateProvider source, String propertyName, IntProvider values) {
        this.source = source;
        this.propertyName = propertyName;
        this.values = values;
    }

    @Nullable
    private static IntegerProperty findProperty(BlockState state, String propertyName) {
        for (Property<?> p : state.getProperties()) {
            if (p instanceof IntegerProperty ip && p.getName().equals(propertyName)) {
                return ip;
            }
        }
        return null;
    }

    @Override
    public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) {
        BlockState state = source.getState(level, random, pos);
        if (property == null || !state.hasProperty(property)) {
            property = findProperty(state, propertyName);
        }
        return property == null ? state : state.setValue(property, values.sample(random));
    }
}
