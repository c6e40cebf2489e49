/*
 * Reads one block state from a section's palette data, first turning a position into a storage
 * index and then mapping the stored id to a state through the palette.
 */
package dev.milemex.generatoraccelerator2.chunkio;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;

/**
 * Reads block states straight from a section's palette data, with a direct
 * call for each common storage and palette kind.
 */
public final class StateReads {
    private StateReads() {
    }

    /** Index {@code x + z * 16 + y * 256} within the section. */
    public static BlockState get(LevelChunkSection section, int x, int y, int z) {
        // For x, y and z each from 0 to 15, the shifts and ors equal x + z * 16 + y * 256; for
        // example, x 1, y 2, z 3 gives 512 + 48 + 1 = 561.
        return get(section.getStates().data, y << 8 | z << 4 | x);
    }

    public static BlockState get(PalettedContainer.Data<BlockState> data, int index) {
        BitStorage storage = data.storage();
        // The instanceof branches call the concrete classes' own methods, which gives a direct
        // call for each common kind; any other storage or palette goes through the interface.
        int id = storage instanceof SimpleBitStorage simple ? simple.get(index) : storage.get(index);
        Palette<BlockState> palette = data.palette();
        if (palette instanceof LinearPalette<BlockState> linear) {
            return linear.valueFor(id);
        } else if (palette instanceof HashMapPalette<BlockState> hash) {
            return hash.valueFor(id);
        } else if (palette instanceof SingleValuePalette<BlockState> single) {
            return single.valueFor(id);
        }
        return palette.valueFor(id);
    }
}
