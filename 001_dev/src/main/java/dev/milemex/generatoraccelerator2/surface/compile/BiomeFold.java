package dev.milemex.generatoraccelerator2.surface.compile;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Biome-fact fold: with the chunk's biome answers known, biome predicates fold to constants and
 * the constants propagate — dead subtrees drop, emptied tests drop.
 */
final class BiomeFold {
  private BiomeFold() { }

  /**
   * @param answers bit {@code slot} holds the answer for the biome condition with that slot
   * @return the folded tree, never null
   */
  static Ir.Rule fold(Ir.Rule root, BitSet answers) {
    // An empty result becomes a State holding null, which writes nothing, so callers never see
    // null.
    Ir.Rule r = rule(root, answers);
    return r != null ? r : new Ir.State(null);
  }

  private static Ir.Rule rule(Ir.Rule rule, BitSet answers) {
    return switch (rule) {
      // A null state writes nothing and is dropped like a dead branch.
      case Ir.State s -> s.state() == null ? null : s;
      case Ir.Bands b -> b;
      case Ir.OpaqueRule o -> o;
      case Ir.ExternRule e -> e;
      case Ir.Test t -> {
        Ir.Cond c = cond(t.cond(), answers);
        if (c instanceof Ir.Const k) {
          // A constant true condition is removed and the then taken directly; constant false kills
          // the test.
          yield k.value() ? rule(t.then(), answers) : null;
        }
        // When the condition can never hold, its then is not folded at all.
        Ir.Rule then = alwaysFalse(c) ? null : rule(t.then(), answers);
        // A dead then drops the test only if its condition is free; otherwise the condition
        // is kept with an empty state.
        yield then == null ? (free(c) ? null : new Ir.Test(c, new Ir.State(null))) : new Ir.Test(c, then);
      }
      case Ir.Seq seq -> {
        List<Ir.Rule> out = new ArrayList<>(seq.rules().size());
        for (Ir.Rule child : seq.rules()) {
          Ir.Rule f = rule(child, answers);
          if (f == null) continue;
          out.add(f);
          // An unconditional state ends the sequence: everything after it is dead.
          if (f instanceof Ir.State) break;
        }
        // A single survivor replaces the sequence; an empty one folds to null so the parent drops
        // it.
        yield out.isEmpty() ? null : out.size() == 1 ? out.get(0) : new Ir.Seq(List.copyOf(out));
      }
    };
  }

  private static Ir.Cond cond(Ir.Cond cond, BitSet answers) {
    return switch (cond) {
      // The folded constant keeps the biome condition's id, so cache indices stay valid.
      case Ir.Biome b -> new Ir.Const(b.id(), answers.get(b.slot()));
      case Ir.Not n -> {
        Ir.Cond t = cond(n.target(), answers);
        // The original Not is reused when its target is unchanged, avoiding a new node.
        yield t instanceof Ir.Const k ? new Ir.Const(n.id(), !k.value())
            : t == n.target() ? n : new Ir.Not(n.id(), t);
      }
      case Ir.All a -> parts(a.id(), a.conds(), false, answers);
      case Ir.Any a -> parts(a.id(), a.conds(), true, answers);
      default -> cond;
    };
  }

  /**
   * Folds the parts of an AND ({@code decides == false}) or OR ({@code decides == true}). A
   * deciding constant collapses the whole condition only if every part before it is free.
   */
  private static Ir.Cond parts(int id, List<Ir.Cond> conds, boolean decides, BitSet answers) {
    List<Ir.Cond> out = new ArrayList<>(conds.size());
    for (Ir.Cond part : conds) {
      Ir.Cond f = cond(part, answers);
      if (!(f instanceof Ir.Const k)) {
        out.add(f);
      } else if (k.value() != decides) {
        // Neutral element (AND: TRUE / OR: FALSE) drops.
      } else if (free(out)) {
        // Example: AND(biome=false, steep) folds to FALSE; AND(steep, biome=false) keeps steep and
        // then FALSE, since steep still has to run.
        return new Ir.Const(id, decides);
      } else {
        out.add(f); // earlier parts must still be evaluated, later ones never are
        break;
      }
    }
    // Every part was neutral: AND folds to TRUE, OR to FALSE.
    if (out.isEmpty()) return new Ir.Const(id, !decides);
    if (out.size() == 1) return out.get(0);
    return decides ? new Ir.Any(id, List.copyOf(out)) : new Ir.All(id, List.copyOf(out));
  }

  /**
   * An AND ending in a FALSE constant, or the negation of an OR ending in a TRUE constant, can
   * never hold.
   */
  private static boolean alwaysFalse(Ir.Cond c) {
    return switch (c) {
      // Only the last part is checked because parts() puts a kept deciding constant last.
      case Ir.All a -> a.conds().get(a.conds().size() - 1) instanceof Ir.Const k && !k.value();
      case Ir.Not n -> n.target() instanceof Ir.Any any && any.conds().get(any.conds().size() - 1) instanceof Ir.Const k && k.value();
      default -> false;
    };
  }

  /** True when no condition in the list contains a steep, slope, opaque or extern condition. */
  private static boolean free(List<Ir.Cond> conds) {
    for (Ir.Cond c : conds) {
      if (!free(c)) return false;
    }
    return true;
  }

  /**
   * Package-visible so other compile steps can share the same purity test.
   */
  static boolean free(Ir.Cond c) {
    return switch (c) {
      case Ir.Steep s -> false;
      case Ir.Slope s -> false;
      case Ir.OpaqueCond o -> false;
      case Ir.ExternCond e -> false;
      case Ir.Not n -> free(n.target());
      case Ir.All a -> free(a.conds());
      case Ir.Any a -> free(a.conds());
      default -> true;
    };
  }
}
