package dev.milemex.generatoraccelerator2.structure;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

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
    private record Rotated(class_2338[] pos, class_2680[] state, class_2487[] nbt) {}

    /** True for the plain case this cache reproduces. */
    public static boolean applies(final Object block, final boolean relative, final class_3492 settings,
                                  final Object random) {
        // Each condition matches a step that build and filter leave out: a random, a bounding box,
        // a mirror or a non-origin pivot would all change the result.
        return ENABLED && relative && block == class_2246.field_16540 && random == null
                && settings.method_15124() == null && settings.method_15114() == class_2415.field_11302
                && class_2338.field_10980.equals(settings.method_15134());
    }

    /**
     * The jigsaw infos of the palette for this rotation, offset to {@code position},
     * in a new list owned by the caller.
     */
    public static ObjectArrayList<class_3499.class_3501> filter(final class_3499.class_5162 palette,
                                                                final class_2338 position,
                                                                final class_2470 rotation) {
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
        final ObjectArrayList<class_3499.class_3501> list = new ObjectArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // A new info is built for each call, so callers may change their list without touching
            // the shared arrays.
            list.add(new class_3499.class_3501(
                    r.pos[i].method_10081(position), r.state[i], r.nbt[i]));
        }
        return list;
    }

    private static Rotated build(final class_3499.class_5162 palette, final class_2470 rotation) {
        // These settings carry only the rotation, with no mirror and an origin pivot, matching the
        // case applies admits.
        final class_3492 settings = new class_3492().method_15123(rotation);
        final List<class_3499.class_3501> blocks = new ArrayList<>();
        for (final class_3499.class_3501 info : palette.method_27125()) {
            if (info.comp_1342().method_27852(class_2246.field_16540)) blocks.add(info);
        }
        final int n = blocks.size();
        final class_2338[] pos = new class_2338[n];
        final class_2680[] state = new class_2680[n];
        final class_2487[] nbt = new class_2487[n];
        for (int i = 0; i < n; i++) {
            final class_3499.class_3501 info = blocks.get(i);
            pos[i] = class_3499.method_15171(settings, info.comp_1341());
            state[i] = info.comp_1342().method_26186(rotation);
            // The tag object is shared between calls and its contents are not copied.
            nbt[i] = info.comp_1343();
        }
        return new Rotated(pos, state, nbt);
    }
}
