// Stand-in for Minecraft's Heightmap: per column, one above the highest block its type counts as opaque.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;
    private final SimpleBitStorage data;
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.isOpaque = type.isOpaque();
        this.chunk = chunk;
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    /** Sets each given heightmap of the chunk from its blocks, scanning every column down from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        int top = chunk.getMinY() + chunk.getHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = top; y >= chunk.getMinY(); y--) {
                        if (map.isOpaque.test(chunk.getBlockState(pos.set(x, y, z)))) {
                            map.setHeight(x, z, y + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Updates the column after a block change at (x, y, z); true when its height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (isOpaque.test(chunk.getBlockState(pos.set(x, below, z)))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinY());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    private void setHeight(int x, int z, int height) {
        data.set(x + z * 16, height - chunk.getMinY());
    }

    /**
     * Copies the shared prefix whatever the two lengths are, and ignores chunk and type; Minecraft
     * copies only when the lengths match, and otherwise logs a warning and re-primes this type
     * from the chunk's blocks.
     */
    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        long[] own = data.getRaw();
        System.arraycopy(raw, 0, own, 0, Math.min(raw.length, own.length));
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR),
        WORLD_SURFACE(NOT_AIR),
        OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * In this stub the test is the same as MOTION_BLOCKING, unlike Minecraft, which also
         * leaves out leaves blocks here.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
