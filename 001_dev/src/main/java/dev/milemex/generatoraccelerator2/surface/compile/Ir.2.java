/*
 * Defines immutable record nodes for surface rules and their conditions, plus one helper deciding
 * how long a condition's cached result may be reused. Rules nest through Seq and Test, and
 * conditions nest through Not, All and Any. Every condition carries an int id.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/*
 * Intermediate representation of a surface rule tree: rules and the conditions they test.
 */
public final class Ir {

    private Ir() {
    }

    /**
     * Only these six records may implement Rule, so a pattern switch covering all six needs no
     * default branch.
     */
    public sealed interface Rule permits Seq, Test, State, Bands, OpaqueRule, ExternRule {
    }

    public record Seq(List<Rule> rules) implements Rule {
    }

    public record Test(Cond cond, Rule then) implements Rule {
    }

    public record State(BlockState state) implements Rule {
    }

    public record Bands() implements Rule {
    }

    /* A rule the compiler cannot see into; evaluated through its index. */
    public record OpaqueRule(int index) implements Rule {
    }

    public record ExternRule(int index, boolean positional) implements Rule {
    }

    /* How long a cached condition result stays valid: one block or one column. */
    public enum Scope {BLOCK, COLUMN}

    public sealed interface Cond permits Biome, Noise, Gradient, YCheck, Water, StoneDepth,
            Steep, Slope, Hole, AboveSurface, Temperature, Not, All, Any, OpaqueCond, ExternCond,
            Const {
        /**
         * Each condition record satisfies this through its own id component.
         */
        int id();
    }

    public record Biome(int id, int slot) implements Cond {
    }

    public record Noise(int id, int slot, double min, double max) implements Cond {
    }

    public record Gradient(int id, int slot) implements Cond {
    }

    public record YCheck(int id, int anchor, int mult, boolean addStone) implements Cond {
    }

    public record Water(int id, int offset, int mult, boolean addStone) implements Cond {
    }

    public record StoneDepth(int id, int offset, boolean addSurface,
                             int secondaryRange, boolean ceiling) implements Cond {
    }

    public record Steep(int id) implements Cond {
    }

    public record Slope(int id, int min, int max) implements Cond {
    }

    public record Hole(int id) implements Cond {
    }

    public record AboveSurface(int id) implements Cond {
    }

    public record Temperature(int id) implements Cond {
    }

    public record Not(int id, Cond target) implements Cond {
    }

    public record All(int id, List<Cond> conds) implements Cond {
    }

    public record Any(int id, List<Cond> conds) implements Cond {
    }

    /* A condition the compiler cannot see into; evaluated through its index. */
    public record OpaqueCond(int id, int index) implements Cond {
    }

    public record ExternCond(int id, int index, Scope scope, boolean positional) implements Cond {
    }

    public record Const(int id, boolean value) implements Cond {
    }

    /**
     * Noise, Steep, Slope and Hole are always COLUMN, and an ExternCond reports the scope it was
     * built with. Nested Nots recurse, so Not(Not(Hole)) resolves to COLUMN.
     */
    public static Scope scope(Cond c) {
        return switch (c) {
            case Noise ignored -> Scope.COLUMN;
            case Steep ignored -> Scope.COLUMN;
            case Slope ignored -> Scope.COLUMN;
            case Hole ignored -> Scope.COLUMN;
            case ExternCond e -> e.scope();
            // Negation leaves the inputs unchanged, so Not(Hole) stays COLUMN and Not(Biome) stays
            // BLOCK.
            case Not n -> scope(n.target());
            // All and Any are not looked into, so an All over two Noise conditions still yields
            // BLOCK.
            default -> Scope.BLOCK;
        };
    }
}
