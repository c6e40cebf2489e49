/*
 * Checks TemplatePlacement.clipped, which processes a template's blocks and keeps those inside the
 * placement's bounding box, against the game's path rebuilt in plain(). Processors are judged by
 * classifiers: setUp registers one that marks Weathering as PLAIN, so settings with Weathering and
 * NopProcessor get a full answer. A missing box, an unclassified processor or ENABLED switched off
 * make clipped return null, leaving the placement to the game. LEVEL is a proxy whose every method
 * returns null, which is enough for the processors used here.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.NopProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplatePlacementTest {

    /** A mod's per-block processor: stone turns to cobblestone, air is left out. */
    static final class Weathering extends StructureProcessor {
        @Nullable
        @Override
        public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
                StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
                StructurePlaceSettings settings) {
            // Returning null drops the block; stone is swapped for cobblestone at the same
            // position with the same tag, and anything else passes unchanged.
            if (relativeBlockInfo.state().isAir()) return null;
            return relativeBlockInfo.state().is(Blocks.STONE)
                    ? new StructureTemplate.StructureBlockInfo(relativeBlockInfo.pos(), Blocks.COBBLESTONE.defaultBlockState(), relativeBlockInfo.nbt())
                    : relativeBlockInfo;
        }
    }

    /** A processor nobody classifies. */
    static final class Unknown extends StructureProcessor {}

    /**
     * Each method of this proxy returns null; Weathering never reads the level.
     */
    private static final ServerLevelAccessor LEVEL = (ServerLevelAccessor) Proxy.newProxyInstance(
            TemplatePlacementTest.class.getClassLoader(), new Class<?>[] {ServerLevelAccessor.class}, (p, m, a) -> null);

    /**
     * The classifier gives PLAIN for Weathering and null for any other processor.
     */
    @BeforeAll
    static void setUp() {
        // The mixin plugin's part: the hook's target was inspected and no other mod changes it.
        HookTargets.record(HookTargets.STRUCTURE_TEMPLATE_CLIP, List.of());
        // The mod that ships Weathering tells GA2 how it works.
        TemplatePlacement.addClassifier((processor, registries) ->
                processor instanceof Weathering ? TemplatePlacement.PLAIN : null);
    }

    /** A 9 x 4 x 9 template of stone, air and cobblestone, with a tag on some blocks. */
    private static List<StructureTemplate.StructureBlockInfo> template() {
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>();
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 9; z++) {
                    // k cycles through 0, 1 and 2: stone, air, and cobblestone with a tag holding
                    // x + y + z; for (1,0,0), 7 % 3 = 1 gives air.
                    int k = (x * 7 + y * 3 + z) % 3;
                    CompoundTag nbt = null;
                    if (k == 2) {
                        nbt = new CompoundTag();
                        nbt.putInt("n", x + y + z);
                    }
                    out.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z),
                            (k == 0 ? Blocks.STONE : k == 1 ? Blocks.AIR : Blocks.COBBLESTONE).defaultBlockState(), nbt));
                }
            }
        }
        return out;
    }

    /** The game's processBlockInfos, then the placement's check that a block lies in the box. */
    private static List<StructureTemplate.StructureBlockInfo> plain(BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> blocks) {
        // raw holds the untouched template block for each surviving block, paired by index with
        // processed, since finalizeProcessing takes both lists.
        List<StructureTemplate.StructureBlockInfo> raw = new ArrayList<>();
        List<StructureTemplate.StructureBlockInfo> processed = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            // Mirrored and rotated about the settings' pivot, then moved by offset.
            BlockPos pos = StructureTemplate.calculateRelativePosition(settings, info.pos()).offset(offset);
            // The tag is copied so no processor can change the template's own tag.
            StructureTemplate.StructureBlockInfo current = new StructureTemplate.StructureBlockInfo(pos, info.state(),
                    info.nbt() != null ? info.nbt().copy() : null);
            // Each processor gets the previous one's output; the chain stops as soon as one drops
            // the block.
            for (int i = 0; current != null && i < settings.getProcessors().size(); i++) {
                // info is the block as stored, current the block as placed so far.
                current = settings.getProcessors().get(i).process(LEVEL, offset, pivot, info, current, settings, null);
            }
            if (current != null) {
                raw.add(info);
                processed.add(current);
            }
        }
        // After every block is processed, each processor in turn finalizes the whole list.
        for (StructureProcessor p : settings.getProcessors()) {
            processed = p.finalizeProcessing(LEVEL, offset, pivot, raw, processed, settings);
        }
        List<StructureTemplate.StructureBlockInfo> inBox = new ArrayList<>();
        // The box is checked only after processing, against each block's final position.
        for (StructureTemplate.StructureBlockInfo info : processed) {
            if (settings.getBoundingBox().isInside(info.pos())) inBox.add(info);
        }
        return inBox;
    }

    @Test
    void clippedPlacementGivesTheGamesBlocksInsideTheBox() {
        List<StructureTemplate.StructureBlockInfo> blocks = template();
        BlockPos offset = new BlockPos(100, 60, -20);
        BlockPos pivot = BlockPos.ZERO;
        // Unrotated, the template spans x 100..108, y 60..63, z -20..-12; rotated by 180 about the
        // pivot it spans x 92..100, z -28..-20, still partly inside the box.
        BoundingBox box = new BoundingBox(96, 61, -24, 103, 62, -17); // cuts the template on x, y and z
        int cases = 0;
        // Three mirrors times four rotations give twelve cases, each with both processors.
        for (Mirror mirror : Mirror.values()) {
            for (Rotation rotation : Rotation.values()) {
                StructurePlaceSettings settings = new StructurePlaceSettings().setMirror(mirror).setRotation(rotation)
                        .setBoundingBox(box).addProcessor(new Weathering()).addProcessor(new NopProcessor());
                List<StructureTemplate.StructureBlockInfo> expected = plain(offset, pivot, settings, blocks);
                List<StructureTemplate.StructureBlockInfo> got = TemplatePlacement.clipped(LEVEL, offset, pivot, settings, blocks, null);
                assertEquals(expected, got, mirror + " " + rotation);
                // Counts cases with any block in the box, so the test fails if the box misses in
                // every case.
                if (!expected.isEmpty()) cases++;
            }
        }
        assertTrue(cases > 0);
    }

    @Test
    void placementsItCannotJudgeAreLeftToTheGame() {
        List<StructureTemplate.StructureBlockInfo> blocks = template();
        BoundingBox box = new BoundingBox(0, 0, 0, 3, 3, 3);
        // The settings carry no bounding box.
        assertNull(TemplatePlacement.clipped(LEVEL, BlockPos.ZERO, BlockPos.ZERO,
                new StructurePlaceSettings(), blocks, null), "no box");
        assertNull(TemplatePlacement.clipped(LEVEL, BlockPos.ZERO, BlockPos.ZERO,
                new StructurePlaceSettings().setBoundingBox(box).addProcessor(new Unknown()), blocks, null),
                "an unknown processor");
        // ENABLED is static, so it is restored in finally even if the assertion fails.
        TemplatePlacement.ENABLED = false;
        try {
            assertNull(TemplatePlacement.clipped(LEVEL, BlockPos.ZERO, BlockPos.ZERO,
                    new StructurePlaceSettings().setBoundingBox(box), blocks, null), "switched off");
        } finally {
            TemplatePlacement.ENABLED = true;
        }
    }
}
