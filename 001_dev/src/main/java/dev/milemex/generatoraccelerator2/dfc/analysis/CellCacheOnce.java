package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Analysis of where {@code CACHE_ONCE} markers sit in a density tree relative to array-wide and
 * per-point evaluation.
 */
public final class CellCacheOnce {

    private CellCacheOnce() {
    }

    /**
     * Whether, walking from the root in array mode, some {@code CACHE_ONCE} marker is reached in point
     * mode (or a {@code CACHE_2D} over one is reached in array mode).
     */
    public static boolean onPointPath(Node root) {
        return walk(root, true, new IdentityHashMap<>());
    }

    /**
     * Whether a {@code CACHE_ONCE} marker is reachable from {@code n}, looking through {@code CACHE_2D}
     * markers but not through other marker kinds.
     */
    public static boolean reachesCacheOnce(Node n) {
        return reaches(n, new IdentityHashMap<>());
    }

    private static boolean reaches(Node n, Map<Node, Integer> seen) {
        // A node already visited returns false; its true result, if any, was already returned.
        if (seen.put(n, 1) != null) return false;
        if (n instanceof Node.Marker m) return switch (m.type()) {
            case CACHE_ONCE -> true;
            case CACHE_2D -> reaches(m.child(), seen);
            case INTERPOLATED, FLAT_CACHE, CACHE_ALL_IN_CELL -> false;
        };
        // Any non-marker node is looked through via its children.
        for (Node c : RefCount.children(n)) if (reaches(c, seen)) return true;
        return false;
    }

    /** {@code array} selects array mode (bit 1) or point mode (bit 2); each node is walked at most once per mode */
    private static boolean walk(Node n, boolean array, Map<Node, Integer> seen) {
        int bit = array ? 1 : 2;
        Integer before = seen.get(n);
        // A node may be walked twice, once per mode, because the answer differs between array and
        // point mode.
        if (before != null && (before & bit) != 0) return false;
        seen.put(n, (before == null ? 0 : before) | bit);
        return switch (n) {
            case Node.Marker m -> switch (m.type()) {
                // Reached in point mode, a CACHE_ONCE answers true; in array mode its child is
                // walked in array mode again.
                case CACHE_ONCE -> !array || walk(m.child(), true, seen);
                // A CACHE_2D is only of interest in array mode and only if a CACHE_ONCE lies below
                // it.
                case CACHE_2D -> array && reachesCacheOnce(m.child());
                case INTERPOLATED, FLAT_CACHE, CACHE_ALL_IN_CELL -> false;
            };
            // only ADD keeps its second operand in array mode
            case Node.Ap2 a -> walk(a.a(), array, seen)
                    || walk(a.b(), array && a.type() == Node.Ap2Type.ADD, seen);
            case Node.MulOrAdd m -> walk(m.input(), array, seen);
            case Node.Mapped m -> walk(m.input(), array, seen);
            case Node.Clamp c -> walk(c.input(), array, seen);
            case Node.BlendDensity b -> walk(b.input(), array, seen);
            case Node.Weird w -> walk(w.input(), array, seen);
            // the arms are evaluated per point
            case Node.RangeChoice r -> walk(r.input(), array, seen)
                    || walk(r.inRange(), false, seen) || walk(r.outRange(), false, seen);
            // any other node reads its children per point
            default -> {
                for (Node c : RefCount.children(n)) if (walk(c, false, seen)) yield true;
                yield false;
            }
        };
    }
}
