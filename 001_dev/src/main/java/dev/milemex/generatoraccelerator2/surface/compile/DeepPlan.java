package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-depth classification of the surface program: CONST depths fold to one {@code BlockState}
 * (or none), EVAL depths need a pure evaluation, FULL depths need the full evaluation.
 */
public final class DeepPlan {
  public static final byte CONST = 0;
  public static final byte EVAL = 1;
  public static final byte FULL = 2;

  public final int minY;
  private final byte[] kind;
  /** CONST payload: {@code null} = no rule writes a state at this depth. */
  private final BlockState[] state;
  /** True while no depth from {@link #minY} up to this one is FULL. */
  private final boolean[] okBelow;
  /**
   * Nearest depth at or below this one that writes a block (a non-null CONST state or a
   * non-CONST depth), or {@code minY - 1} if there is none.
   */
  private final int[] active;

  private static final byte TRUE = 1;
  private static final byte FALSE = 0;
  private static final byte UNKNOWN = 2;

  private DeepPlan(int minY, int maxY) {
    this.minY = minY;
    // One slot per depth in [minY, maxY); maxY is exclusive.
    int n = maxY - minY;
    kind = new byte[n];
    state = new BlockState[n];
    okBelow = new boolean[n];
    active = new int[n];
  }

  /**
   * Nearest depth at or below {@code y} that writes a block; {@code minY - 1} when there is none,
   * and {@code y} itself above the planned range.
   */
  public int activeAtOrBelow(int y) {
    int i = y - minY;
    // Depths above the plan are treated as writing, so callers go no further down from there.
    if (i >= active.length) return y;
    return i < 0 ? minY - 1 : active[i];
  }

  public byte kind(int y) {
    // No range check: y must lie in [minY, maxY).
    return kind[y - minY];
  }

  public BlockState state(int y) {
    return state[y - minY];
  }

  /** False outside the planned range. */
  public boolean okAtOrBelow(int y) {
    int i = y - minY;
    return i >= 0 && i < okBelow.length && okBelow[i];
  }

  static DeepPlan build(SurfaceProgram program, int minY, int maxY, int[] gradLo, int[] gradHi, int[] anchorY) {
    DeepPlan plan = new DeepPlan(minY, maxY);
    boolean ok = true;
    // Depths are built bottom up because okBelow and active carry values from the depth below.
    for (int y = minY; y < maxY; y++) {
      Folded f = fold(program.root, y, gradLo, gradHi, anchorY);
      int i = y - minY;
      if (f.constant) {
        plan.kind[i] = CONST;
        plan.state[i] = f.state;
      } else {
        plan.kind[i] = f.impure ? FULL : EVAL;
      }
      // Once a FULL depth is seen, every depth above it stays not ok.
      ok &= plan.kind[i] != FULL;
      plan.okBelow[i] = ok;
      boolean writes = plan.kind[i] != CONST || plan.state[i] != null;
      // Example: with minY 0 and writers only at 2, active is -1, -1, 2, 2, ...
      plan.active[i] = writes ? y : (i == 0 ? minY - 1 : plan.active[i - 1]);
    }
    return plan;
  }

  /**
   * True when every depth of the 16-block section is CONST and each non-null state matches the
   * default block in emptiness and random ticking, with no fluid on either side.
   */
  public boolean bulkSection(int sectionMinY, BlockState defaultBlock) {
    for (int y = sectionMinY; y < sectionMinY + 16; y++) {
      int i = y - minY;
      // A section reaching outside the plan is never bulk-filled.
      if (i < 0 || i >= kind.length || kind[i] != CONST) return false;
      BlockState s = state[i];
      // A mismatch in emptiness, ticking or fluid would change section counts, so such a state
      // blocks the bulk fill.
      if (s != null && (PlatformHooks.isEmpty(s) != PlatformHooks.isEmpty(defaultBlock)
          || s.isRandomlyTicking() != defaultBlock.isRandomlyTicking()
          || !s.getFluidState().isEmpty() || !defaultBlock.getFluidState().isEmpty())) {
        return false;
      }
    }
    return true;
  }

  /** Result of folding a rule at one depth: a constant state, or a residual that needs evaluation. */
  private record Folded(boolean constant, BlockState state, boolean impure) {
    static final Folded NULL = new Folded(true, null, false);
  }

  /** Value 0 = false, 1 = true, 2 = unknown at this depth. */
  private record FoldedCond(byte value, boolean impure) { }

  private static Folded fold(Ir.Rule rule, int y, int[] gradLo, int[] gradHi, int[] anchorY) {
    return switch (rule) {
      case Ir.State s -> new Folded(true, s.state(), false);
      case Ir.Bands b -> new Folded(false, null, false);
      // A positional extern is pure; any other extern needs the full evaluation.
      case Ir.ExternRule e -> new Folded(false, null, !e.positional());
      case Ir.OpaqueRule o -> new Folded(false, null, true);
      case Ir.Test t -> {
        FoldedCond c = fold(t.cond(), y, gradLo, gradHi, anchorY);
        if (c.value() == 0) yield Folded.NULL;
        Folded then = fold(t.then(), y, gradLo, gradHi, anchorY);
        if (c.value() == 1) yield then;
        // A test with an empty constant then is a no-op when its condition can be skipped.
        if (then.constant() && then.state() == null && skippable(t.cond())) yield Folded.NULL;
        yield new Folded(false, null, c.impure() || then.impure());
      }
      case Ir.Seq seq -> foldSeq(seq.rules(), 0, y, gradLo, gradHi, anchorY);
    };
  }

  /**
   * The first constant non-null state ends the sequence. A skippable test at the head whose
   * then is the same constant state as the folded rest of the sequence folds to that state.
   */
  private static Folded foldSeq(List<Ir.Rule> rules, int from, int y, int[] gradLo, int[] gradHi, int[] anchorY) {
    boolean residual = false;
    boolean impure = false;
    for (int k = from; k < rules.size(); k++) {
      Ir.Rule r = rules.get(k);
      Folded f = fold(r, y, gradLo, gradHi, anchorY);
      if (f.constant()) {
        if (f.state() != null) {
          // A constant state after an unresolved rule cannot be chosen for sure, so the sequence
          // stays a residual.
          return residual ? new Folded(false, null, impure) : f;
        }
        continue; // constant null: no effect
      }
      if (!residual && r instanceof Ir.Test t && skippable(t.cond())) {
        Folded then = fold(t.then(), y, gradLo, gradHi, anchorY);
        if (then.constant() && then.state() != null) {
          Folded rest = foldSeq(rules, k + 1, y, gradLo, gradHi, anchorY);
          // States are compared by identity; both branches then give the same block, so the test
          // need not be evaluated.
          if (rest.constant() && rest.state() == then.state()) return rest;
        }
      }
      residual = true;
      impure |= f.impure();
    }
    return residual ? new Folded(false, null, impure) : Folded.NULL;
  }

  /** A condition that can be skipped: no opaque condition and no non-positional extern. */
  private static boolean skippable(Ir.Cond cond) {
    return switch (cond) {
      case Ir.OpaqueCond o -> false;
      case Ir.ExternCond e -> e.positional();
      case Ir.Not n -> skippable(n.target());
      case Ir.All a -> a.conds().stream().allMatch(DeepPlan::skippable);
      case Ir.Any a -> a.conds().stream().allMatch(DeepPlan::skippable);
      default -> true;
    };
  }

  private static FoldedCond foldParts(List<Ir.Cond> parts, byte decides, int y, int[] gradLo, int[] gradHi, int[] anchorY) {
    byte other = decides == 0 ? (byte) 1 : (byte) 0;
    boolean allOther = true;
    boolean skipped = true; // every part so far skippable
    boolean impure = false;
    for (Ir.Cond part : parts) {
      FoldedCond f = fold(part, y, gradLo, gradHi, anchorY);
      // A deciding value settles the result only if no earlier part needed to run.
      if (f.value() == decides && skipped) {
        return new FoldedCond(decides, false);
      }
      allOther &= f.value() == other;
      skipped &= skippable(part);
      impure |= f.impure();
    }
    // All neutral: AND is true, OR is false; otherwise unknown at this depth.
    return allOther ? new FoldedCond(other, false) : new FoldedCond((byte) 2, impure);
  }

  private static FoldedCond fold(Ir.Cond cond, int y, int[] gradLo, int[] gradHi, int[] anchorY) {
    return switch (cond) {
      // AboveSurface is taken as false at every planned depth.
      case Ir.AboveSurface a -> new FoldedCond((byte) 0, false);
      // Example: gradLo 5, gradHi 10 gives true at y 5 and below, false at 10 and above, unknown
      // between.
      case Ir.Gradient g -> new FoldedCond(y <= gradLo[g.slot()] ? (byte) 1 : y >= gradHi[g.slot()] ? (byte) 0 : (byte) 2, false);
      case Ir.YCheck c -> c.addStone()
          ? new FoldedCond((byte) 2, true)
          : c.mult() == 0 ? new FoldedCond(y >= anchorY[c.anchor()] ? (byte) 1 : (byte) 0, false)
          : new FoldedCond((byte) 2, false);
      case Ir.Water w -> new FoldedCond((byte) 2, true);
      case Ir.StoneDepth d -> new FoldedCond((byte) 2, true);
      case Ir.Steep s -> new FoldedCond((byte) 2, true);
      case Ir.Slope s -> new FoldedCond((byte) 2, true);
      case Ir.OpaqueCond o -> new FoldedCond((byte) 2, true);
      case Ir.ExternCond e -> new FoldedCond((byte) 2, !e.positional());
      case Ir.Hole h -> new FoldedCond((byte) 2, false);
      case Ir.Noise n -> new FoldedCond((byte) 2, false);
      case Ir.Biome b -> new FoldedCond((byte) 2, false);
      case Ir.Temperature t -> new FoldedCond((byte) 2, false);
      case Ir.Const c -> new FoldedCond(c.value() ? (byte) 1 : (byte) 0, false);
      case Ir.Not n -> {
        FoldedCond inner = fold(n.target(), y, gradLo, gradHi, anchorY);
        yield new FoldedCond(inner.value() == 2 ? (byte) 2 : inner.value() == 1 ? (byte) 0 : (byte) 1, inner.impure());
      }
      case Ir.All a -> foldParts(a.conds(), (byte) 0, y, gradLo, gradHi, anchorY);
      case Ir.Any a -> foldParts(a.conds(), (byte) 1, y, gradLo, gradHi, anchorY);
    };
  }
}
