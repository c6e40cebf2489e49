package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.features.region.RegionWriter;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tiny primitives shared by the optimised features.
 */
final class Fast {

    private Fast() {}

    /** Shared sentinel object. */
    static final Object FALLBACK = new Object();

    /** Conditional block write: only replaces states the predicate accepts. */
    static void safeSetBlock(
        final SectionCursor cursor,
        final BlockPos pos,
        final BlockState state,
        final Predicate<BlockState> predicate) {
        // The predicate sees the state currently in the region, so a position that fails it is
        // left untouched rather than overwritten.
        if (predicate.test(cursor.read(pos))) {
            RegionWriter.setBlock(cursor.region(), pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Marks up to two blocks above {@code pos} for postprocessing, stopping at the first air block.
     */
    static void markAboveForPostProcessing(final SectionCursor cursor, final BlockPos pos) {
        final BlockPos.MutableBlockPos m = pos.mutable();
        for (int i = 0; i < 2; i++) {
            m.move(Direction.UP);
            // Stops at the first air block, so a block two above is never marked when the block
            // directly above is air.
            if (cursor.read(m).isAir()) return;
            // Block coordinates shifted right by 4 give chunk coordinates; x = -1 maps to chunk
            // -1, not 0, because the shift is arithmetic.
            cursor.chunk(m.getX() >> 4, m.getZ() >> 4).markPosForPostprocessing(m);
        }
    }

}
