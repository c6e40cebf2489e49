package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceContextAccessor;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceEval;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceProgram;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;

/**
 * Compiled surface rules for the vanilla rule walk: when the source compiles and its guards
 * hold, the rule is answered by a {@link SurfaceEval} following the vanilla
 * {@link SurfaceRules.Context}. Otherwise null is returned and vanilla builds the rule.
 *
 * The evaluator is the compiled program when {@link SurfaceConfig#compile} is on, the
 * interpreter otherwise.
 */
public final class LoopRules {
    private LoopRules() {
    }

    /** Compiled loop rules handed out. */
    public static final LongAdder CHUNKS = new LongAdder();

    /**
     * The compiled rule, or null when loop rules are off or a guard fails: the surface system
     * and the chunk must be exactly vanilla's classes, the chunk must have its
     * WORLD_SURFACE_WG heightmap, and the program must compile and hold its guards.
     */
    public static SurfaceRules.SurfaceRule rule(SurfaceRules.RuleSource source,
                                                SurfaceRules.Context ctx) {
        if (!SurfaceHooks.loopRulesEnabled()) {
            return null;
        }
        var a = (SurfaceContextAccessor) (Object) ctx;
        final SurfaceSystem ss = a.ga2$system();
        ChunkAccess chunk = a.ga2$chunk();
        // Exact class checks: subclasses may override what the compiled program reproduces, so
        // they are left to vanilla.
        if (ss.getClass() != SurfaceSystem.class || chunk.getClass() != ProtoChunk.class
                || !chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG)) {
            return null;
        }
        SurfaceProgram program = SurfaceBuilder.program(source);
        // An opaque root would compile to nothing more than vanilla itself, so it is handed back
        // to vanilla too.
        if (program.root instanceof Ir.OpaqueRule || !program.guardsHold()) {
            return null;
        }
        final Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        SurfaceEval eval = new SurfaceEval(program, ss, a.ga2$randomState(), a.ga2$context(), surface, null);
        // The evaluator follows the vanilla context, so each call reads the context's state as
        // vanilla's walk has advanced it.
        eval.follow(a);
        if (program.hasOpaque) {
            SurfaceBuilder.instantiateOpaques(program, eval, ctx);
        }
        // This counts rules handed out, one per rule walk, not chunks actually built.
        CHUNKS.increment();
        SurfaceProgram.Evaluator compiled = SurfaceConfig.compile() ? program.compiled() : program.interpreter;
        return new Rule(eval, compiled);
    }

    /** Syncs the evaluator with the followed context, then evaluates the program. */
    private record Rule(SurfaceEval eval, SurfaceProgram.Evaluator evaluator)
            implements SurfaceRules.SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            // Sync comes before each evaluation because the followed context changes between
            // calls.
            eval.sync();
            return evaluator.apply(eval);
        }
    }
}
