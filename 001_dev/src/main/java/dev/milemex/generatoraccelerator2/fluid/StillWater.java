package dev.milemex.generatoraccelerator2.fluid;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Recognises still water: a {@link Fluids#WATER} source with water source blocks on all four
 * horizontal sides and a water source block directly below. Ticks of such water may be skipped.
 */
public final class StillWater {

    private StillWater() {}

    /** On unless the system property {@code generatoraccelerator2.fluids.postProcessSkip} is {@code "false"}. */
    private static final boolean POST_PROCESS_SKIP =
            !"false".equals(System.getProperty("generatoraccelerator2.fluids.postProcessSkip"));

    /** Hook switch for {@code fluids.postProcess}. */
    private static final HookTargets.Hook POST_PROCESS_HOOK = HookTargets.hook("fluids.postProcess");

    /** Horizontal sides only; the block below is checked separately. */
    private static final Direction[] HORIZONTAL = {
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /** Whether the skip is enabled by both the property and the hook. */
    public static boolean postProcessSkipOn() {
        // The property is read once when the class loads, but the hook is checked on every call.
        return POST_PROCESS_SKIP && POST_PROCESS_HOOK.allowed();
    }

    /**
     * Whether the fluid tick at {@code pos} may be skipped. Counts how often this is consulted and
     * how often it fires.
     */
    public static boolean tickDoesNothing(LevelChunk chunk, Level level, BlockPos pos, FluidState state) {
        // Every consultation is counted, even when the skip is switched off.
        ChunkLoadStats.FLUID_TICKS.increment();
        if (postProcessSkipOn() && stillWater(chunk, chunk.getPos(), level, pos, state)) {
            ChunkLoadStats.FLUID_TICKS_SKIPPED.increment();
            return true;
        }
        return false;
    }

    /**
     * Whether {@code state} is a water source with water source blocks on all four horizontal
     * sides and directly below. Positions inside {@code chunk} are read from {@code accessor},
     * all others from {@code level}.
     */
    public static boolean stillWater(BlockGetter accessor, ChunkPos chunk, BlockGetter level, BlockPos pos, FluidState state) {
        if (state.getType() != Fluids.WATER) return false;
        // Both the fluid state and the block are checked, so a source fluid held by a block other
        // than water does not count.
        if (!read(accessor, chunk, level, pos).is(Blocks.WATER)) return false;
        // both water fluids must still carry the water tag
        if (!Fluids.WATER.is(FluidTags.WATER) || !Fluids.FLOWING_WATER.is(FluidTags.WATER)) return false;

        // One mutable position is reused for all five neighbour reads to avoid allocating a new
        // position each time.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        // the block below must be a water source
        BlockState below = read(accessor, chunk, level, scratch.setWithOffset(pos, Direction.DOWN));
        if (!below.is(Blocks.WATER) || below.getFluidState().getType() != Fluids.WATER) return false;

        for (Direction dir : HORIZONTAL) {
            BlockState side = read(accessor, chunk, level, scratch.setWithOffset(pos, dir));
            // every horizontal neighbour must hold source water
            if (side.getFluidState().getType() != Fluids.WATER) return false;
        }
        return true;
    }

    /**
     * Whether the fluid drawn at {@code pos} shows no face: still water with a water source above
     * it too, so every side touches the same fluid.
     */
    public static boolean hidden(BlockGetter level, BlockPos pos, FluidState fluid) {
        return stillWater(level, new ChunkPos(pos), level, pos, fluid)
                && level.getBlockState(pos.above()).getFluidState().getType() == Fluids.WATER;
    }

    /** Reads from {@code accessor} when {@code pos} lies in {@code chunk}, otherwise from {@code level}. */
    private static BlockState read(BlockGetter accessor, ChunkPos chunk, BlockGetter level, BlockPos pos) {
        // shifts are floor division, so negatives land on the right side of a border for free
        return pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()
                ? accessor.getBlockState(pos)
                : level.getBlockState(pos);
    }
}
