/*
 * Checks that JigsawBlocks.filter returns the same jigsaw blocks the game's own filtering would,
 * for every rotation and several origins, and that JigsawBlocks.applies accepts only the plain
 * case. The palette fixture implements PaletteCache with one slot per rotation, so filter can keep
 * per-rotation data on the palette between calls. Each test builds a fresh palette, so nothing
 * kept by one test reaches another. plain() rebuilds the expected list the slow way, one block at
 * a time, for comparison.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;

class JigsawBlocksTest {

    /** The palette as the Mixin host makes it: one cache slot per rotation. */
    static final class CachedPalette extends StructureTemplate.Palette implements JigsawBlocks.PaletteCache {
        /**
         * Sized by Rotation.values().length so each rotation has its own slot; the same array is
         * returned on every call, so anything filter stores here stays for later calls on this
         * palette.
         */
        final Object[] slots = new Object[Rotation.values().length];

        CachedPalette(List<StructureTemplate.StructureBlockInfo> blocks) {
            super(blocks);
        }

        @Override
        public Object[] ga2$jigsaws() {
            return slots;
        }
    }

    /**
     * Four blocks, two of them jigsaws with distinct tags, with other blocks between them, so the
     * result only matches if filter skips the others, keeps order and carries each tag;
     * eachCallGetsItsOwnList counts on exactly two jigsaws.
     */
    private static CachedPalette palette() {
        CompoundTag north = new CompoundTag();
        north.putString("name", "minecraft:north");
        CompoundTag up = new CompoundTag();
        up.putString("name", "minecraft:up");
        return new CachedPalette(List.of(
                new StructureTemplate.StructureBlockInfo(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(3, 1, -2), Blocks.JIGSAW.defaultBlockState(), north),
                new StructureTemplate.StructureBlockInfo(new BlockPos(1, 4, 0), Blocks.COBBLESTONE.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(-5, 2, 7), Blocks.JIGSAW.defaultBlockState(), up)));
    }

    /** The game's filterBlocks for jigsaw blocks, relative positions, no bounding box. */
    private static List<StructureTemplate.StructureBlockInfo> plain(StructureTemplate.Palette palette, BlockPos at,
            StructurePlaceSettings settings) {
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : palette.blocks()) {
            // Stone and cobblestone are skipped here.
            if (!info.state().is(Blocks.JIGSAW)) continue;
            // The stored position is rotated by the settings, then the origin is added: (3,1,-2)
            // with Rotation.NONE at (100,64,-37) gives (103,65,-39).
            BlockPos p = StructureTemplate.calculateRelativePosition(settings, info.pos()).offset(at);
            // The state is rotated with the same rotation, while the tag is passed on unchanged.
            out.add(new StructureTemplate.StructureBlockInfo(p, info.state().rotate(settings.getRotation()), info.nbt()));
        }
        return out;
    }

    @Test
    void filterGivesTheGamesJigsawBlocksForEveryRotationAndPosition() {
        CachedPalette palette = palette();
        BlockPos[] positions = {BlockPos.ZERO, new BlockPos(100, 64, -37), new BlockPos(-8, -60, 12)};
        for (int pass = 0; pass < 2; pass++) { // the second pass is served from the kept arrays
            for (Rotation rotation : Rotation.values()) {
                StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
                for (BlockPos at : positions) {
                    // The first pass fills the palette's slots and the second must read equal
                    // lists back from them; the message names the rotation and origin of a failing
                    // case.
                    assertEquals(plain(palette, at, settings), JigsawBlocks.filter(palette, at, rotation),
                            rotation + " at " + at);
                }
            }
        }
    }

    @Test
    void eachCallGetsItsOwnList() {
        CachedPalette palette = palette();
        ObjectArrayList<StructureTemplate.StructureBlockInfo> first = JigsawBlocks.filter(palette, BlockPos.ZERO, Rotation.NONE);
        // If filter handed out the list it keeps, clearing it here would empty the next result
        // too; a size of 2 below shows the kept data was untouched.
        first.clear();
        ObjectArrayList<StructureTemplate.StructureBlockInfo> second = JigsawBlocks.filter(palette, BlockPos.ZERO, Rotation.NONE);
        assertNotSame(first, second);
        assertEquals(2, second.size());
    }

    @Test
    void appliesOnlyToThePlainCase() {
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(Rotation.CLOCKWISE_90);
        // The second argument stands for relative positions; only a jigsaw block, relative
        // positions and no random source together give true, and changing any one of them gives
        // false.
        assertTrue(JigsawBlocks.applies(Blocks.JIGSAW, true, settings, null));
        assertFalse(JigsawBlocks.applies(Blocks.STONE, true, settings, null), "another block");
        assertFalse(JigsawBlocks.applies(Blocks.JIGSAW, false, settings, null), "absolute positions");
        assertFalse(JigsawBlocks.applies(Blocks.JIGSAW, true, settings, RandomSource.create(1L)), "a random palette");
    }
}
