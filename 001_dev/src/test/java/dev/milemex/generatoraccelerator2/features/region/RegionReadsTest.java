package dev.milemex.generatoraccelerator2.features.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.milemex.generatoraccelerator2.features.region.Regions.Region;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class RegionReadsTest {

    @Test
    void regionReadsGiveWhatTheRegionsChunksHold() {
        Region region = Regions.region(3L);
        region.setBlock(new BlockPos(5, 40, 5), Blocks.WATER.defaultBlockState(), 2);
        RegionReads reads = new RegionReads(region, 0, 0, 1);
        for (int x = -16; x < 32; x += 3) {
            for (int z = -16; z < 32; z += 5) {
                for (int y = -70; y < 330; y += y < 20 ? 1 : 37) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState expected = y < -64 || y >= 320 ? Blocks.VOID_AIR.defaultBlockState() : region.getBlockState(pos);
                    assertSame(expected, reads.read(pos), pos.toString());
                    assertSame(region.getFluidState(pos), reads.readFluid(pos), pos.toString());
                }
            }
        }
        assertSame(Blocks.WATER.defaultBlockState(), reads.read(new BlockPos(5, 40, 5)));
        assertNull(reads.read(new BlockPos(40, 5, 0)), "outside the window: the region's own read runs");

        // The ocean floor tops of carved chunks, from their primed heightmaps.
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                int top = Integer.MIN_VALUE;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        top = Math.max(top, region.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, cx * 16 + x, cz * 16 + z));
                    }
                }
                assertEquals(top, reads.oceanFloorMax(cx, cz), cx + "," + cz);
            }
        }
    }
}
