/*
 * Adds block-state and fluid-state reads to ProtoChunk. Both reads share one pair of vertical
 * bounds, computed lazily by ga2$bounds and packed into a long. Each read rejects a y outside the
 * bounds, picks the section by index from the bottom, short-cuts sections that hold only air, and
 * otherwise reads the section using the low four bits of each coordinate.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Adds direct block and fluid state reads on ProtoChunk using a cached vertical bounds value.
@Mixin(value = ProtoChunk.class, priority = 5000)
public abstract class ProtoChunkReadsInspectMixin {
    @Unique private static final BlockState GA2_VOID_AIR = Blocks.VOID_AIR.defaultBlockState();
    @Unique private static final BlockState GA2_AIR = Blocks.AIR.defaultBlockState();

    // packed (bottomY << 32) | topY (exclusive), computed once per ProtoChunk. 0 = not yet computed.
    @Unique private long ga2$bounds;

    @Unique
    private long ga2$bounds() {
        long b = this.ga2$bounds;
        if (b == 0L) {
            final ChunkAccess self = (ChunkAccess) (Object) this;
            // Example: minY -64 and maxY 319 give top 320 and b = 0xFFFFFFC000000140. The mask
            // stops the low word from sign-extending over the high word.
            b = (((long) self.getMinY()) << 32) | (self.getMaxY() + 1 & 0xFFFFFFFFL);
            this.ga2$bounds = b;
        }
        return b;
    }

    @Unique
    public BlockState ga2$getBlockState(final BlockPos pos) {
        final long b = this.ga2$bounds();
        // The arithmetic shift recovers the signed bottom, -64 in the example. The (int) cast
        // below keeps only the low word, the exclusive top.
        final int bottomY = (int) (b >> 32);
        final int y = pos.getY();
        if (y < bottomY || y >= (int) b) {
            return GA2_VOID_AIR;
        }
        // The index counts sections from the chunk's bottom: y 70 with bottom -64 gives (70>>4) -
        // (-64>>4) = 4 - (-4) = 8.
        final LevelChunkSection section = ((ChunkAccess) (Object) this).getSections()[(y >> 4) - (bottomY >> 4)];
        if (section.hasOnlyAir()) {
            return GA2_AIR;
        }
        // The value & 15 is the offset within the section, always 0 to 15 even for negative
        // coordinates; x -1 gives 15.
        return section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Unique
    public FluidState ga2$getFluidState(final BlockPos pos) {
        final long b = this.ga2$bounds();
        final int bottomY = (int) (b >> 32);
        final int y = pos.getY();
        if (y < bottomY || y >= (int) b) {
            // Heights outside the range and all-air sections both return the empty fluid's default
            // state without reading the section.
            return Fluids.EMPTY.defaultFluidState();
        }
        final LevelChunkSection section = ((ChunkAccess) (Object) this).getSections()[(y >> 4) - (bottomY >> 4)];
        if (section.hasOnlyAir()) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return section.getFluidState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }
}
