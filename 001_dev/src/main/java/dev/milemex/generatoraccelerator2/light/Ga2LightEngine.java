/*
 * Lets the faster propagation code reach engine internals: section light layers and block
 * sections, either of which may be null, block states with their opacity and face occlusion, two
 * stored-level writers, and a queue for increases.
 */
package dev.milemex.generatoraccelerator2.light;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Light engine members the faster propagation code calls; implemented on the engine by a mixin.
 */
public interface Ga2LightEngine {

    @Nullable DataLayer ga2$layer(long pos);

    BlockState ga2$state(BlockPos pos);

    @Nullable LevelChunkSection ga2$blockSection(int x, int y, int z);

    int ga2$opacity(BlockState state);

    boolean ga2$occludes(BlockState from, BlockState to, Direction dir);

    void ga2$setStoredLevel(long packed, int level);

    void ga2$setStoredLevel(long pos, long packed, int level);

    void ga2$enqueueIncrease(long pos, long data);
}
