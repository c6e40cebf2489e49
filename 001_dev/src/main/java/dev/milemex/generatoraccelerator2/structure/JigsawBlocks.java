package dev.milemex.generatoraccelerator2.structure;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Caches a template palette's jigsaw blocks per rotation.
 *
 * The jigsaw blocks of a palette are filtered out and rotated once per
 * rotation into {@code {pos, state, nbt}} arrays; each call then builds a new
 * list of infos offset to the requested position. Only the per-rotation arrays
 * are shared, never the returned list.
 *
 * Covers only the plain case checked by {@link #applies}: jigsaw blocks,
 * relative positions, no random, no bounding box, no mirror and the rotation
 * pivot at the origin.
 */
public final class JigsawBlocks {
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.jigsawCache"));

    public static final LongAdder HITS = new LongAdder();

    private JigsawBlocks() {}

    /** Implemented on the template palette; one slot per rotation. */
    public interface PaletteCache {
        Object[] ga2$jigsaws();
    }

    /** One rotation's jigsaw blocks, rotated about the origin; only the position offset is left to add. */
    private record Rotated(BlockPos[] pos, BlockState[] state, CompoundTag[] nbt) {}

    /** True for the plain case this cache reproduces. */
    public static boolean applies(final Object block, final boolean relative, final StructurePlaceSettings settings,
                                  final Object random) {
        // Each condition matches a step that build and filter leave out: a random, a bounding box,
        // a mirror or a non-origin pivot would all change the result.
        return ENABLED && relative && block == Blocks.JIGSAW && random == null
                && settings.getBoundingBox() == null && settings.getMirror() == Mirror.NONE
                && BlockPos.ZERO.equals(settings.getRotationPivot());
    }

    /**
     * The jigsaw infos of the palette for this rotation, offset to {@code position},
     * in a new list owned by the caller.
     */
    public static ObjectArrayList<StructureTemplate.StructureBlockInfo> filter(final StructureTemplate.Palette palette,
                                                                final BlockPos position,
                                                                final Rotation rotation) {
        final Object[] slots = ((PaletteCache) (Object) palette).ga2$jigsaws();
        // The slot array is indexed by rotation ordinal, so it must have one slot per rotation
        // value.
        Rotated r = (Rotated) slots[rotation.ordinal()];
        if (r == null) {
            r = build(palette, rotation);
            // Two threads may build the same rotation at once; both results are equal, so
            // whichever one ends up stored is fine.
            slots[rotation.ordinal()] = r;
        }
        HITS.increment();
        final int n = r.pos.length;
        final ObjectArrayList<StructureTemplate.StructureBlockInfo> list = new ObjectArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // A new info is built for each call, so callers may change their list without touching
            // the shared arrays.
            list.add(new StructureTemplate.StructureBlockInfo(
                    r.pos[i].offset(position), r.state[i], r.nbt[i]));
        }
        return list;
    }

    private static Rotated build(final StructureTemplate.Palette palette, final Rotation rotation) {
        // These settings carry only the rotation, with no mirror and an origin pivot, matching the
        // case applies admits.
        final StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        final List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        for (final StructureTemplate.StructureBlockInfo info : palette.blocks()) {
            if (info.state().is(Blocks.JIGSAW)) blocks.add(info);
        }
        final int n = blocks.size();
        final BlockPos[] pos = new BlockPos[n];
        final BlockState[] state = new BlockState[n];
        final CompoundTag[] nbt = new CompoundTag[n];
        for (int i = 0; i < n; i++) {
            final StructureTemplate.StructureBlockInfo info = blocks.get(i);
            pos[i] = StructureTemplate.calculateRelativePosition(settings, info.pos());
            state[i] = info.state().rotate(rotation);
            // The tag object is shared between calls and its contents are not copied.
            nbt[i] = info.nbt();
        }
        return new Rotated(pos, state, nbt);
    }
}
