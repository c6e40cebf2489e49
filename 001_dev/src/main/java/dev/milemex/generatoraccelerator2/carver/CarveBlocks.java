/*
 * Decides whether a block state counts as surface or as dirt for carving. The surface list starts
 * as grass block and mycelium, the dirt list as dirt, and both can be extended. Until something is
 * added, the checks test those defaults directly.
 */
package dev.milemex.generatoraccelerator2.carver;

import java.util.Arrays;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class CarveBlocks {
    /**
     * Null until the first add. Each add publishes a whole new array, so readers never see one
     * half filled.
     */
    private static volatile Block[] surface;
    private static volatile Block[] dirt;

    private CarveBlocks() {
    }

    public static boolean surface(BlockState state) {
        // Reads the field once, so the whole scan uses a single array even if an add runs
        // meanwhile.
        Block[] blocks = surface;
        if (blocks == null) {
            return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM);
        }
        for (Block b : blocks) {
            if (state.is(b)) {
                return true;
            }
        }
        return false;
    }

    public static boolean dirt(BlockState state) {
        Block[] blocks = dirt;
        if (blocks == null) {
            return state.is(Blocks.DIRT);
        }
        for (Block b : blocks) {
            if (state.is(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that two adds cannot each copy the old array and lose the other's blocks.
     * Duplicates are kept, not merged.
     */
    public static synchronized void addSurface(Block... blocks) {
        surface = join(surface == null ? new Block[] { Blocks.GRASS_BLOCK, Blocks.MYCELIUM } : surface, blocks);
    }

    public static synchronized void addDirt(Block... blocks) {
        dirt = join(dirt == null ? new Block[] { Blocks.DIRT } : dirt, blocks);
    }

    private static Block[] join(Block[] a, Block[] b) {
        Block[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
