package dev.milemex.generatoraccelerator2.surface.compile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Hook for lowering third-party surface-rule conditions and rules into the compiled program.
 * Registrations are collected in global lists.
 */
public final class SurfaceExtern {

    /** A lowered non-boolean rule, evaluated at a column's (x,z,y) by {@link SurfaceEval}. */
    public interface Rule {
        /**
         * Called once per block the program visits, with eval positioned at that block.
         */
        BlockState apply(SurfaceEval eval);

        /** Whether the rule depends on the position. Default false. */
        default boolean positional() {
            return false;
        }
    }

    /** A lowered boolean condition, evaluated at a column's (x,z,y) by {@link SurfaceEval}. */
    public interface Cond {
        boolean test(SurfaceEval eval);

        /** Which state the condition depends on, used as its cache key. */
        Ir.Scope scope();

        /** Whether the condition depends on the position. Default false. */
        default boolean positional() {
            return false;
        }
    }

    /** Optional GPU code generation; returns an expression, or {@code null}. */
    public interface Gpu {
        /**
         * A null return means the GPU path cannot express this handler.
         */
        @Nullable
        String gpu(GpuSetup s);
    }

    /** The primitives a {@link Gpu} emitter gets. */
    public interface GpuSetup {
        SurfaceSystem system();

        int state(BlockState state);

        int table(int[] stateIdsPerIndex);

        RandomState randomState();

        String noise(NormalNoise src, String reg, String seed, String table);
    }

    /** The helpers a handler composes its lowering from. */
    public interface Context {
        /** Lower a sub-rule. */
        Ir.Rule rule(SurfaceRules.RuleSource source);

        /** Lower a sub-condition. */
        Ir.Cond cond(SurfaceRules.ConditionSource source);

        /** Wrap a handler-lowered rule into the program. */
        Ir.Rule extern(Rule rule);

        /** Wrap a handler-lowered condition into the program. */
        Ir.Cond extern(Cond cond);

        /** Conjunction of several conditions. */
        Ir.Cond all(List<Ir.Cond> conds);

        /** Guard the condition currently being lowered with the given check. */
        void guard(BooleanSupplier check);
    }

    @FunctionalInterface
    public interface RuleLowering {
        Ir.Rule lower(SurfaceRules.RuleSource source, Context context);
    }

    @FunctionalInterface
    public interface CondLowering {
        Ir.Cond lower(SurfaceRules.ConditionSource source, Context context);
    }

    /**
     * Copy-on-write lists let handlers register while lowering goes on over the lists, without
     * locking; every add copies the array, which suits rare registration.
     */
    static final List<RuleLowering> RULES = new CopyOnWriteArrayList<>();
    static final List<CondLowering> CONDS = new CopyOnWriteArrayList<>();

    /** Register a third-party rule-source lowering. */
    public static void register(RuleLowering lowering) {
        // Registrations are kept for good and are never removed.
        RULES.add(lowering);
    }

    /** Register a third-party condition-source lowering. */
    public static void register(CondLowering lowering) {
        CONDS.add(lowering);
    }

    private SurfaceExtern() {}
}
