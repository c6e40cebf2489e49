/*
 * Checks JigsawLists.get, which wraps the game's getJigsaws as a MixinExtras Operation and keeps
 * one list per rotation on the template for lookups at the origin. ORIGINAL counts each real build
 * in BUILT, so a kept answer can be told from a fresh one. The template fixture stores the kept
 * lists in a field reached through the JigsawLists.Template interface. The tests check that
 * results match a fresh build, that callers can change their list freely, and that other origins
 * and forgotten templates are built again.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JigsawListsTest {

    /** The template as the Mixin host makes it: it holds its kept lists. */
    static final class Template extends StructureTemplate implements JigsawLists.Template {
        final List<StructureBlockInfo> blocks;
        /**
         * Null until get stores an array through the setter; the second test expects forget to
         * make the next origin lookup build again.
         */
        List<?>[] lists;

        Template(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        @Override
        public List<?>[] ga2$jigsawLists() {
            return lists;
        }

        @Override
        public void ga2$jigsawLists(List<?>[] lists) {
            this.lists = lists;
        }
    }

    /** The game's getJigsaws: the jigsaw blocks rotated and moved to {@code pos}, in a new list. */
    private static List<StructureTemplate.JigsawBlockInfo> getJigsaws(Template template, BlockPos pos, Rotation rotation) {
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        List<StructureTemplate.JigsawBlockInfo> out = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : template.blocks) {
            if (!info.state().is(Blocks.JIGSAW)) continue;
            // Each jigsaw block is rotated about the template and offset to pos, and its state
            // rotated, before being wrapped as a JigsawBlockInfo.
            out.add(new StructureTemplate.JigsawBlockInfo(new StructureTemplate.StructureBlockInfo(
                    StructureTemplate.calculateRelativePosition(settings, info.pos()).offset(pos),
                    info.state().rotate(rotation), info.nbt())));
        }
        return out;
    }

    /**
     * Static and shared by both tests, so each test sets it to zero before counting.
     */
    private static final AtomicInteger BUILT = new AtomicInteger();

    @SuppressWarnings("unchecked")
    private static final Operation<List<StructureTemplate.JigsawBlockInfo>> ORIGINAL = args -> {
        BUILT.incrementAndGet();
        return getJigsaws((Template) args[0], (BlockPos) args[1], (Rotation) args[2]);
    };

    private static Template template() {
        return new Template(List.of(
                new StructureTemplate.StructureBlockInfo(new BlockPos(2, 0, 5), Blocks.JIGSAW.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(1, 1, 1), Blocks.STONE.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(-4, 3, 0), Blocks.JIGSAW.defaultBlockState(), null)));
    }

    @BeforeAll
    static void inspected() {
        // The mixin plugin's part: the hook's target was inspected and no other mod changes it.
        HookTargets.record(HookTargets.STRUCTURE_JIGSAW_LISTS, List.of());
    }

    @Test
    void keptListsAreTheGamesListsAndAreBuiltOncePerRotation() {
        Template template = template();
        BUILT.set(0);
        // Three passes over all four rotations make twelve lookups, yet BUILT must end at the
        // number of rotations, so only the first pass may build.
        for (int pass = 0; pass < 3; pass++) {
            for (Rotation rotation : Rotation.values()) {
                List<StructureTemplate.JigsawBlockInfo> got = JigsawLists.get(template, BlockPos.ZERO, rotation, ORIGINAL);
                // The expected list comes from getJigsaws directly rather than ORIGINAL, so this
                // comparison adds nothing to BUILT.
                assertEquals(getJigsaws(template, BlockPos.ZERO, rotation), got, rotation + " pass " + pass);
                got.clear(); // the caller shuffles and sorts its list: the kept one must not change
            }
        }
        assertEquals(Rotation.values().length, BUILT.get());
    }

    @Test
    void otherPositionsAndForgottenTemplatesAreBuiltAgain() {
        Template template = template();
        BlockPos at = new BlockPos(16, 70, -3);
        BUILT.set(0);
        assertEquals(getJigsaws(template, at, Rotation.CLOCKWISE_90),
                JigsawLists.get(template, at, Rotation.CLOCKWISE_90, ORIGINAL));
        // The same non-origin lookup a second time builds again, bringing the count to two.
        JigsawLists.get(template, at, Rotation.CLOCKWISE_90, ORIGINAL);
        assertEquals(2, BUILT.get(), "only lookups at the origin are kept");

        JigsawLists.get(template, BlockPos.ZERO, Rotation.NONE, ORIGINAL);
        JigsawLists.forget(template); // the template was loaded again
        JigsawLists.get(template, BlockPos.ZERO, Rotation.NONE, ORIGINAL);
        // One build for the first origin lookup and one more after forget: 2 + 2 = 4.
        assertEquals(4, BUILT.get());
    }
}
