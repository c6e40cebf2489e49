package dev.milemex.generatoraccelerator2.surface.compile;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Typed IR for the surface-rule compiler. Conditions carry ids that index the evaluators'
 * result caches; parts that cannot be compiled are kept as opaque or extern leaves.
 */
public final class Ir {
  private Ir() { }

  // ------------------------------------------------------------------------- rules

  public sealed interface Rule permits Seq, Test, State, Bands, OpaqueRule, ExternRule { }

  /**
   * Evaluated in order; the first rule giving a non-null state wins.
   */
  public record Seq(List<Rule> rules) implements Rule { }

  /**
   * Gives null when the condition fails, so the enclosing Seq moves on.
   */
  public record Test(Cond cond, Rule then) implements Rule { }

  /**
   * A null state writes nothing; the folds treat it as no rule.
   */
  public record State(BlockState state) implements Rule { }

  public record Bands() implements Rule { }

  /** An opaque rule, evaluated through {@link SurfaceEval} by its index. */
  public record OpaqueRule(int index) implements Rule { }

  /** An extern rule, evaluated through {@link SurfaceEval} by its index. */
  public record ExternRule(int index, boolean positional) implements Rule { }

  // --------------------------------------------------------------------------- conds

  /** Cache scope of a condition: per block or per column. */
  public enum Scope { BLOCK, COLUMN }

  public sealed interface Cond permits Biome, Noise, Gradient, YCheck, Water, StoneDepth, Steep,
      Slope, Hole, AboveSurface, Temperature, Not, All, Any, OpaqueCond, ExternCond, Const {
    /**
     * Ids index the evaluators' cacheStamp and cache arrays.
     */
    int id();
  }

  public record Biome(int id, int slot) implements Cond { }

  public record Noise(int id, int slot, double min, double max) implements Cond { }

  public record Gradient(int id, int slot) implements Cond { }

  /**
   * Only mult 0 without addStone can be resolved per depth by DeepPlan.
   */
  public record YCheck(int id, int anchor, int mult, boolean addStone) implements Cond { }

  public record Water(int id, int offset, int mult, boolean addStone) implements Cond { }

  public record StoneDepth(int id, int offset, boolean addSurface, int secondaryRange, boolean ceiling)
      implements Cond { }

  public record Steep(int id) implements Cond { }

  public record Slope(int id, int min, int max) implements Cond { }

  public record Hole(int id) implements Cond { }

  public record AboveSurface(int id) implements Cond { }

  public record Temperature(int id) implements Cond { }

  public record Not(int id, Cond target) implements Cond { }

  /** AND, evaluated in list order. */
  public record All(int id, List<Cond> conds) implements Cond { }

  /** OR, evaluated in list order. */
  public record Any(int id, List<Cond> conds) implements Cond { }

  /** An opaque condition, evaluated through {@link SurfaceEval} by its index. */
  public record OpaqueCond(int id, int index) implements Cond { }

  public record Const(int id, boolean value) implements Cond { }

  /** An extern condition: {@code index} selects the leaf, {@code scope} its cache scope. */
  public record ExternCond(int id, int index, Scope scope, boolean positional) implements Cond { }

  public static Scope scope(Cond c) {
    return switch (c) {
      case Noise n -> Scope.COLUMN;
      case Steep s -> Scope.COLUMN;
      case Slope s -> Scope.COLUMN;
      case Hole h -> Scope.COLUMN;
      case ExternCond e -> e.scope();
      // A negation caches with its target's scope; other composites fall to BLOCK.
      case Not n -> scope(n.target());
      default -> Scope.BLOCK;
    };
  }
}
