/*
 * Evaluates the IR tree recursively for one block. `rule` walks the rules in order, and `cond`
 * evaluates conditions with short-circuiting. Leaf condition results are stored in the
 * `SurfaceEval` cache arrays, indexed by condition id and tagged with the current column or block
 * stamp. Every leaf id must therefore index within `cacheStamp` and `cache`.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The reference interpreter: runs the IR directly against {@link SurfaceEval}, caching condition
 * results per block or per column stamp.
 */
public final class Interpreter implements SurfaceProgram.Evaluator {
  private final SurfaceProgram program;

  public Interpreter(SurfaceProgram program) {
    this.program = program;
  }

  @Override
  public BlockState apply(SurfaceEval s) {
    return rule(program.root, s);
  }

  /**
   * Returns null when nothing writes a state. A `Seq` yields the first non-null child result, so
   * the children after it are never run.
   */
  static BlockState rule(Ir.Rule rule, SurfaceEval s) {
    return switch (rule) {
      case Ir.Seq seq -> {
        for (Ir.Rule r : seq.rules()) {
          BlockState state = rule(r, s);
          if (state != null) {
            yield state;
          }
        }
        yield null;
      }
      // A false test yields null, which lets an enclosing `Seq` fall through to its next rule.
      case Ir.Test test -> cond(test.cond(), s) ? rule(test.then(), s) : null;
      case Ir.State state -> state.state();
      case Ir.Bands bands -> s.bands();
      case Ir.OpaqueRule opaque -> s.opaqueRule(opaque.index());
      case Ir.ExternRule extern -> s.externRule(extern.index());
    };
  }

  static boolean cond(Ir.Cond cond, SurfaceEval s) {
    if (cond instanceof Ir.Const c) {
      return c.value();
    }
    // Opaque conditions are not cached here.
    if (cond instanceof Ir.OpaqueCond opaque) {
      return s.opaqueCond(opaque.index());
    }
    if (cond instanceof Ir.Not not) {
      return !cond(not.target(), s);
    }
    if (cond instanceof Ir.All all) {
      for (Ir.Cond c : all.conds()) {
        if (!cond(c, s)) {
          return false;
        }
      }
      return true;
    }
    if (cond instanceof Ir.Any any) {
      for (Ir.Cond c : any.conds()) {
        if (cond(c, s)) {
          return true;
        }
      }
      return false;
    }
    int id = cond.id();
    // A cached result stays valid while its stamp is current. For example, a `Noise` result tagged
    // with `columnStamp` is reused for every block of that column. Block-scoped results are
    // recomputed once `blockStamp` changes.
    int stamp = Ir.scope(cond) == Ir.Scope.COLUMN ? s.columnStamp : s.blockStamp;
    if (s.cacheStamp[id] == stamp) {
      return s.cache[id] != 0;
    }
    boolean value = compute(cond, s);
    s.cacheStamp[id] = stamp;
    s.cache[id] = (byte) (value ? 1 : 0);
    return value;
  }

  /**
   * The `Const`, `Not`, `All` and `Any` cases are handled inline or delegated back to `cond`, so
   * these combinators are never cached themselves.
   */
  static boolean compute(Ir.Cond cond, SurfaceEval s) {
    return switch (cond) {
      case Ir.Biome b -> s.biome(b.slot());
      case Ir.Noise n -> s.noise(n.slot(), n.min(), n.max());
      case Ir.Gradient g -> s.gradient(g.slot());
      case Ir.YCheck y -> s.yCheck(y.anchor(), y.mult(), y.addStone());
      case Ir.Water w -> s.water(w.offset(), w.mult(), w.addStone());
      case Ir.StoneDepth d -> s.stoneDepth(d.offset(), d.addSurface(), d.secondaryRange(), d.ceiling());
      case Ir.Steep st -> s.steep();
      case Ir.Slope sl -> s.slope(sl.min(), sl.max());
      case Ir.Hole h -> s.hole();
      case Ir.AboveSurface a -> s.aboveSurface();
      case Ir.Temperature t -> s.temperature();
      case Ir.OpaqueCond o -> s.opaqueCond(o.index());
      case Ir.ExternCond e -> s.externCond(e.index());
      case Ir.Const c -> c.value();
      case Ir.Not n -> !cond(n.target(), s);
      case Ir.All a -> cond(a, s);
      case Ir.Any a -> cond(a, s);
    };
  }
}
