package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Checks on router trees: whether their values depend on evaluation order or on the chunk, and which
 * caches under the floodedness root fill at a cell centre.
 */
public final class StateDependence {

  /** Router field name of the fluid level floodedness root. */
  public static final String FLOODEDNESS = "fluid_level_floodedness";

  private StateDependence() {
  }

  /**
   * True iff every named root exists and no node beneath them is unsupported or a {@code cache_2d}
   * over a y-reading child.
   */
  public static boolean orderIndependent(Map<String, Node> roots, String... fields) {
    return orderIndependent(roots, Set.of(), fields);
  }

  /**
   * As {@link #orderIndependent(Map, String...)}, treating the nodes in {@code checked} as already
   * verified and not descending into them.
   *
   * @param checked nodes that are skipped, together with everything only reachable through them.
   */
  public static boolean orderIndependent(Map<String, Node> roots, Set<Node> checked, String... fields) {
    CoordDeps deps = new CoordDeps(false);
    Map<Node, Boolean> seen = new IdentityHashMap<>();
    // Pre-marking these nodes as seen makes the walk skip them and anything reachable only through
    // them.
    for (Node n : checked) {
      seen.put(n, Boolean.TRUE);
    }
    return all(roots, fields, seen,
        n -> !(n instanceof Node.Unsupported) && !ySensitiveCache2d(n, deps));
  }

  /**
   * Whether the node is a {@code cache_2d} whose child reads y.
   */
  private static boolean ySensitiveCache2d(Node n, CoordDeps deps) {
    return n instanceof Node.Marker m
        && m.type() == Node.MarkerType.CACHE_2D
        && !deps.of(m.child()).isXzOrConst();
  }

  /**
   * Collects the y-reading {@code cache_2d} markers under the floodedness root together with their
   * vanilla functions.
   *
   * @return the markers found, or null when the root is missing, a marker's child cannot be
   *     evaluated directly, some other subtree is order-dependent, or another root shares a marker
   */
  public static Map<Node, DensityFunction> cellCentreCaches(Map<String, Node> roots) {
    Node root = roots.get(FLOODEDNESS);
    if (root == null) {
      return null;
    }
    CoordDeps deps = new CoordDeps(false);
    Map<Node, DensityFunction> found = new IdentityHashMap<>();
    Map<Node, Boolean> seen = new IdentityHashMap<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      Node n = stack.pop();
      // Identity visited-set; a shared node is handled once, whichever parent reaches it first.
      if (seen.put(n, Boolean.TRUE) != null) {
        continue;
      }
      // A y-reading cache_2d is recorded and not descended into. Its child must evaluate on its
      // own, without blending, beardifier or other caches that hold state.
      if (ySensitiveCache2d(n, deps)) {
        Node.Marker m = (Node.Marker) n;
        if (!evaluatesDirectly(m.child(), deps)) {
          return null;
        }
        found.put(m, m.vanilla());
        continue;
      }
      // Nodes that evaluate their children at the same point; anything else must be order-independent
      // as a whole.
      boolean samePoint = switch (n) {
        case Node.Ap2 a -> true;
        case Node.MulOrAdd m -> true;
        case Node.Mapped m -> true;
        case Node.Clamp c -> true;
        case Node.RangeChoice r -> true;
        case Node.ShiftedNoise s -> true;
        case Node.Weird w -> true;
        case Node.Spline s -> true;
        // A marker keeps the same point unless it is a cache_2d whose child reads y.
        case Node.Marker m -> m.type() != Node.MarkerType.CACHE_2D || deps.of(m.child()).isXzOrConst();
        // Leaf nodes with no children are accepted. Any other unlisted node with children is
        // checked as a whole by orderIndependentBelow.
        default -> RefCount.children(n).isEmpty();
      };
      if (!samePoint) {
        if (!orderIndependentBelow(n, deps)) {
          return null;
        }
        continue;
      }
      for (Node c : RefCount.children(n)) {
        stack.push(c);
      }
    }
    // An empty map, not null, means the root exists but has no y-reading cache_2d under it.
    if (found.isEmpty()) {
      return found;
    }
    // No other root may reach one of the found markers.
    for (Map.Entry<String, Node> e : roots.entrySet()) {
      if (!e.getKey().equals(FLOODEDNESS) && e.getValue() != null) {
        Map<Node, Boolean> other = new IdentityHashMap<>();
        ArrayDeque<Node> s = new ArrayDeque<>();
        s.push(e.getValue());
        while (!s.isEmpty()) {
          Node n = s.pop();
          if (other.put(n, Boolean.TRUE) != null) {
            continue;
          }
          if (found.containsKey(n)) {
            return null;
          }
          for (Node c : RefCount.children(n)) {
            s.push(c);
          }
        }
      }
    }
    return found;
  }

  private static boolean orderIndependentBelow(Node n, CoordDeps deps) {
    Map<Node, Boolean> seen = new IdentityHashMap<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(n);
    while (!stack.isEmpty()) {
      Node c = stack.pop();
      if (seen.put(c, Boolean.TRUE) != null) {
        continue;
      }
      if (c instanceof Node.Unsupported || ySensitiveCache2d(c, deps)) {
        return false;
      }
      stack.addAll(RefCount.children(c));
    }
    return true;
  }

  /**
   * Whether the subtree contains no unsupported, beardifier or blend node, and no y-reading
   * {@code cache_2d} or {@code flat_cache}.
   */
  private static boolean evaluatesDirectly(Node n, CoordDeps deps) {
    Map<Node, Boolean> seen = new IdentityHashMap<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(n);
    while (!stack.isEmpty()) {
      Node c = stack.pop();
      if (seen.put(c, Boolean.TRUE) != null) {
        continue;
      }
      if (c instanceof Node.Unsupported || c instanceof Node.Beardifier || c instanceof Node.BlendDensity
          || c instanceof Node.BlendAlpha || c instanceof Node.BlendOffset) {
        return false;
      }
      if (c instanceof Node.Marker m && ((m.type() == Node.MarkerType.CACHE_2D
          || m.type() == Node.MarkerType.FLAT_CACHE) && !deps.of(m.child()).isXzOrConst())) {
        return false;
      }
      stack.addAll(RefCount.children(c));
    }
    return true;
  }

  /**
   * @return why the named roots are order-dependent, or null when they are not
   */
  public static String orderDependence(Map<String, Node> roots, String... fields) {
    CoordDeps deps = new CoordDeps(false);
    for (String field : fields) {
      Node root = roots.get(field);
      if (root == null) {
        return field + " is missing";
      }
      Map<Node, Boolean> seen = new IdentityHashMap<>();
      ArrayDeque<Node> stack = new ArrayDeque<>();
      stack.push(root);
      while (!stack.isEmpty()) {
        Node n = stack.pop();
        if (seen.put(n, Boolean.TRUE) != null) {
          continue;
        }
        if (n instanceof Node.Unsupported u) {
          return field + ": uncompiled " + Names.mojangName(u.vanilla().getClass());
        }
        if (n instanceof Node.Marker m
            && (m.type() == Node.MarkerType.CACHE_2D && !deps.of(m.child()).isXzOrConst())) {
          // Reports the first offending node found by the depth-first walk; other offenders may
          // exist.
          return field + ": cache_2d over y-reader (" + deps.firstReadingY(m.child()) + ")";
        }
        for (Node c : RefCount.children(n)) {
          stack.push(c);
        }
      }
    }
    return null;
  }

  /**
   * True iff every named root exists and no node beneath them is unsupported, a beardifier, or a
   * y-reading {@code cache_2d} or {@code flat_cache}.
   */
  public static boolean chunkIndependent(Map<String, Node> roots, String... fields) {
    CoordDeps deps = new CoordDeps(false);
    return all(roots, fields,
        n -> !(n instanceof Node.Unsupported) && !(n instanceof Node.Beardifier)
            && (!(n instanceof Node.Marker m) || (m.type() != Node.MarkerType.CACHE_2D
            && m.type() != Node.MarkerType.FLAT_CACHE || deps.of(m.child()).isXzOrConst())));
  }

  private static boolean all(Map<String, Node> roots, String[] fields, Predicate<Node> ok) {
    return all(roots, fields, new IdentityHashMap<>(), ok);
  }

  /**
   * Whether every named root exists and every node reachable from them, other than those already in
   * {@code seen}, satisfies {@code ok}.
   */
  private static boolean all(Map<String, Node> roots, String[] fields, Map<Node, Boolean> seen,
      Predicate<Node> ok) {
    ArrayDeque<Node> stack = new ArrayDeque<>();
    // All roots are pushed first, so a missing field returns false before any node is tested.
    for (String field : fields) {
      Node root = roots.get(field);
      if (root == null) {
        return false;
      }
      stack.push(root);
    }
    while (!stack.isEmpty()) {
      Node n = stack.pop();
      // Shared nodes are tested once, and nodes seeded in seen are never tested.
      if (seen.put(n, Boolean.TRUE) != null) {
        continue;
      }
      if (!ok.test(n)) {
        return false;
      }
      for (Node c : RefCount.children(n)) {
        stack.push(c);
      }
    }
    return true;
  }

}
