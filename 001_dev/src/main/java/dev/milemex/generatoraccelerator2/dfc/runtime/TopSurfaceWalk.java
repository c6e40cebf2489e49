package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.codegen.DfcCompileException;
import dev.milemex.generatoraccelerator2.dfc.codegen.Emitter;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ProgramCompiler;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * The {@code find_top_surface} shape as a sampler extern: one compiled POINT program for the density, run top-down over the cells from
 * {@code floor(upper_bound / cellHeight) * cellHeight} to the lower bound, returning the first y where the density is positive. A
 * chunk-dependent or uncompilable density is declined.
 *
 * <p>When the density program has no externs it is pure and walks a reused per-thread {@link MutableContext}; otherwise each point gets a
 * fresh vanilla context.</p>
 */
public final class TopSurfaceWalk implements ExternSamplers.Sampler {

    /** The lowering for {@code find_top_surface}; declines chunk-dependent densities. */
    public static final DensityFunctionLowering LOWERING = (fn, ctx) ->
            lower((DensityFunctions.FindTopSurface) fn, (IrBuilder) ctx);

    private final PointProgram density;
    private final int lowerBound;
    private final int cellHeight;
    private final boolean pure;
    private final ThreadLocal<Mine> perThread;

    private static final class Mine {
        final double[] scratch;
        final double[] out;
        final MutableContext ctx = new MutableContext();

        Mine(PointProgram program) {
            scratch = new double[Math.max(1, program.scratchSize)];
            out = new double[program.rootCount];
        }
    }

    private TopSurfaceWalk(PointProgram density, int lowerBound, int cellHeight, boolean pure) {
        this.density = density;
        this.lowerBound = lowerBound;
        this.cellHeight = cellHeight;
        this.pure = pure;
        this.perThread = ThreadLocal.withInitial(() -> new Mine(density));
    }

    @Override
    public double sample(double x, double upper, double z) {
        // Matches the surface-level walk: the start is the upper bound snapped down to a cell
        // boundary.
        int topY = net.minecraft.util.Mth.floor(upper / cellHeight) * cellHeight;
        if (topY <= lowerBound) {
            return lowerBound;
        }
        Mine mine = perThread.get();
        // The values come from IntToDouble of block coordinates, so they are exact integers.
        int blockX = (int) x; // the call passes block coordinates as doubles; truncation recovers them exactly
        int blockZ = (int) z;
        for (int blockY = topY; blockY >= lowerBound; blockY -= cellHeight) {
            // The reused context is only used when the density has no externs that could keep the
            // context.
            DensityFunction.FunctionContext at = pure ? mine.ctx.at(blockX, blockY, blockZ)
                    : new DensityFunction.SinglePointContext(blockX, blockY, blockZ);
            density.computeAll(at, mine.scratch, mine.out);
            if (mine.out[0] > 0.0D) {
                return blockY;
            }
        }
        return lowerBound;
    }

    /** Compile a find to a call to its own extern; {@code null} when the density is chunk-dependent or uncompilable. */
    @Nullable
    private static Node lower(DensityFunctions.FindTopSurface fn, IrBuilder ctx) {
        Node upper = ctx.lower(fn.upperBound());
        Node density = ctx.lower(fn.density());
        // Sharing the seen map across recursion means a node reached by several paths is checked
        // only once.
        String why = chunkDependent(density, new CoordDeps(false), new IdentityHashMap<>());
        if (why != null) {
            ctx.decline("density has " + why);
            return null;
        }
        PointTemplate template;
        try {
            template = ProgramCompiler.compilePointTemplate("top-surface",
                    java.util.List.of(density), ctx.specs(), ctx.blendedSpecs(), Emitter.Mode.POINT);
        } catch (DfcCompileException e) {
            ctx.decline("density not compiled: " + e.getMessage());
            return null;
        }
        // The extern templates are passed as their own instances, so there is no per-router
        // pairing here.
        TopSurfaceWalk walk = new TopSurfaceWalk(template.instantiate(template.externTemplates),
                fn.lowerBound(), fn.cellHeight(), template.externTemplates.length == 0);
        // The registered index is baked into the call as a constant and must stay valid for the
        // compiled program's lifetime.
        int index = ExternSamplers.register(fn, walk);
        Node x = ctx.intern(new Node.IntToDouble(new INode.IntCoord(0)));
        Node z = ctx.intern(new Node.IntToDouble(new INode.IntCoord(2)));
        Node call = ctx.intern(new Node.StaticCall("dev/milemex/generatoraccelerator2/dfc/runtime/ExternSamplers",
                "sample", "(IDDD)D", List.of(new INode.IntConst(index), x, upper, z)));
        // Multiplying by 1.0 is an identity that attaches the find's declared min and max range to
        // the call.
        return ctx.intern(new Node.MulOrAdd(true, call, 1.0, fn.minValue(), fn.maxValue()));
    }

    /** A description of the first chunk-dependent node, or null when there is none. */
    @Nullable
    private static String chunkDependent(Node n, CoordDeps deps, Map<Node, Boolean> seen) {
        if (seen.put(n, Boolean.TRUE) != null) {
            return null;
        }
        String own = switch (n) {
            case Node.Marker m when m.type() == Node.MarkerType.FLAT_CACHE ->
                    "a flat_cache (the chunk's table answers for its own grid)";
            // A y-dependent cache_2d keeps the last computed value, which depends on the order of
            // evaluation, so it cannot be walked out of order.
            case Node.Marker m when m.type() == Node.MarkerType.CACHE_2D && !deps.of(m.child()).isXzOrConst() ->
                    "a cache_2d over a function of y (its last value depends on order)";
            case Node.BlendDensity b -> "blend_density (reads the chunk's blending)";
            case Node.BlendAlpha a -> "blend_alpha (reads the chunk's blending)";
            case Node.BlendOffset o -> "blend_offset (reads the chunk's blending)";
            case Node.Beardifier b -> "the beardifier (reads the chunk's structures)";
            case Node.Unsupported u -> "an uncompiled " + u.vanilla().getClass().getName();
            default -> null;
        };
        if (own != null) {
            return own;
        }
        for (Node child : RefCount.children(n)) {
            String why = chunkDependent(child, deps, seen);
            if (why != null) {
                return why;
            }
        }
        return null;
    }
}
