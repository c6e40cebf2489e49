package dev.milemex.generatoraccelerator2.surface.compile;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The closed surface-rule IR. {@link SurfaceProgram}s are trees of these nodes: known
 * vanilla conditions and rule modifiers structurally, modded rules as extern nodes,
 * unknown rules opaquely in place.
 */
public final class Ir {
    private Ir() {}

    /**
     * Both interfaces are sealed, so the instanceof chains in Interpreter can cover every case; a
     * new node type needs a branch in each chain and in scope.
     */
    public sealed interface Rule permits Seq, Test, State, Bands, OpaqueRule, ExternRule {}

    /** First-match list of rules; a miss falls through to the stage's lower logic. */
    public record Seq(List<Rule> rules) implements Rule {}

    /** Evaluate {@code then} iff {@code cond} holds, else fall through. */
    public record Test(Cond cond, Rule then) implements Rule {}

    public record State(BlockState state) implements Rule {}

    /** The bands block source for the current column. */
    public record Bands() implements Rule {}

    public record OpaqueRule(int index) implements Rule {}

    /**
     * A modded rule evaluated through the host. {@code positional} marks a rule that is
     * not block-local. Fall-through means "decline here".
     */
    public record ExternRule(int index, boolean positional) implements Rule {}

    /** Evaluation scope: how often a condition's cached value is refreshed. */
    public enum Scope { BLOCK, COLUMN }

    /** Every condition carries an id indexing the evaluation cache. */
    public sealed interface Cond permits
            Biome, Noise, Gradient, YCheck, Water, StoneDepth,
            Steep, Slope, Hole, AboveSurface, Temperature,
            Not, All, Any, OpaqueCond, ExternCond, Const {
        /**
         * Ids index SurfaceEval's cacheStamp and cache arrays, so they must be unique among cached
         * leaves and smaller than those arrays.
         */
        int id();
    }

    // --- value-producing base conditions ---

    public record Biome(int id, int slot) implements Cond {}

    /**
     * The noise value is tested against min and max inside SurfaceEval.noise; this record only
     * carries the bounds.
     */
    public record Noise(int id, int slot, double min, double max) implements Cond {}

    public record Gradient(int id, int slot) implements Cond {}

    public record YCheck(int id, int anchor, int mult, boolean addStone) implements Cond {}

    public record Water(int id, int offset, int mult, boolean addStone) implements Cond {}

    public record StoneDepth(int id, int offset, boolean addSurface, int secondaryRange, boolean ceiling)
            implements Cond {}

    // --- further vanilla primitives ---

    public record Steep(int id) implements Cond {}

    /**
     * Slope bounds come from an inclusive range, for example the pair from ModdedRules.slope.
     */
    public record Slope(int id, int min, int max) implements Cond {}

    public record Hole(int id) implements Cond {}

    public record AboveSurface(int id) implements Cond {}

    public record Temperature(int id) implements Cond {}

    // --- vanilla combinators ---

    public record Not(int id, Cond target) implements Cond {}

    public record All(int id, List<Cond> conds) implements Cond {}

    public record Any(int id, List<Cond> conds) implements Cond {}

    /** An unknown vanilla condition: opaque leaf, evaluated in place. */
    public record OpaqueCond(int id, int index) implements Cond {}

    /**
     * Const is answered directly and never cached, so its id is not used for a lookup.
     */
    public record Const(int id, boolean value) implements Cond {}

    /** A modded condition evaluated through the host, with its declared scope. */
    public record ExternCond(int id, int index, Scope scope, boolean positional) implements Cond {}

    /**
     * The scope at which a condition's value can vary: Noise, Steep, Slope and Hole are
     * per-column, Not follows its target, extern conditions declare their own.
     */
    public static Scope scope(Cond c) {
        // Every kind not listed here, including All and Any, counts as BLOCK; widening a kind to
        // COLUMN lets one cached value stand for a whole column.
        if (c instanceof Noise || c instanceof Steep || c instanceof Slope || c instanceof Hole)
            return Scope.COLUMN;
        if (c instanceof ExternCond e) return e.scope();
        // Not inherits its target's scope, so a negated column leaf is also cached per column.
        if (c instanceof Not n) return scope(n.target());
        return Scope.BLOCK;
    }
}
