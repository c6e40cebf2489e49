/*
 * Builds an identity map from nodes of a base noise router to their per-chunk counterparts by
 * walking both expression trees together, node kind by node kind. An identity visited set, keyed
 * on base nodes only, means a shared subtree is walked once, and the first counterpart it meets is
 * the one kept. Base nodes with children whose counterpart has a different shape are recorded as
 * divergence strings, not paired. Static high-water sizes from earlier pairings set the starting
 * map capacities.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Identity map from the nodes of a base {@link NoiseRouter} to their wrapped per-chunk equivalents, built
 * by walking both expression trees in lockstep. Extra pairs can be registered via {@link #put}.
 */
public final class MarkerPairing {

    /**
     * Holds only pairs whose two sides are different objects, so a node mapped to itself never
     * appears here and resolve falls back to the base node.
     */
    private final Map<DensityFunction, DensityFunction> map;
    // Identity visited set: shared subtrees of the graph-shaped routers are paired only once.
    private final Map<DensityFunction, Boolean> visited;

    /**
     * High-water sizes for the two pairing shapes, grown monotonically by {@link #of}/{@link #ofSampler},
     * used as the initial map capacities.
     */
    private static int routerNodes = 64, routerReplaced = 32;
    /**
     * These grow only upward after a pairing ends larger, e.g. a router walk that visits 90 nodes
     * raises routerNodes from 64 to 90 for later calls.
     */
    private static int samplerNodes = 32, samplerReplaced = 16;

    private MarkerPairing(int nodes, int replaced) {
        this.visited = new IdentityHashMap<>(nodes);
        this.map = new IdentityHashMap<>(replaced);
    }

    /**
     * @param base    the unwrapped router
     * @param wrapped the per-chunk wrapped router
     */
    public static MarkerPairing of(NoiseRouter base, NoiseRouter wrapped) {
        MarkerPairing p = new MarkerPairing(routerNodes, routerReplaced + 2);
        // Fields are walked in this order, so when two fields share a subtree, the earlier field's
        // counterpart is the one recorded.
        p.pair(base.barrierNoise(), wrapped.barrierNoise());
        p.pair(base.fluidLevelFloodednessNoise(), wrapped.fluidLevelFloodednessNoise());
        p.pair(base.fluidLevelSpreadNoise(), wrapped.fluidLevelSpreadNoise());
        p.pair(base.lavaNoise(), wrapped.lavaNoise());
        p.pair(base.temperature(), wrapped.temperature());
        p.pair(base.vegetation(), wrapped.vegetation());
        p.pair(base.continents(), wrapped.continents());
        p.pair(base.erosion(), wrapped.erosion());
        p.pair(base.depth(), wrapped.depth());
        p.pair(base.ridges(), wrapped.ridges());
        p.pair(base.preliminarySurfaceLevel(), wrapped.preliminarySurfaceLevel());
        p.pair(base.finalDensity(), wrapped.finalDensity());
        p.pair(base.veinToggle(), wrapped.veinToggle());
        p.pair(base.veinRidged(), wrapped.veinRidged());
        p.pair(base.veinGap(), wrapped.veinGap());
        // Sizes are read only after every field is walked, so the recorded high-water mark covers
        // the whole router.
        if (p.visited.size() > routerNodes) routerNodes = p.visited.size();
        if (p.map.size() > routerReplaced) routerReplaced = p.map.size();
        return p;
    }

    /**
     * Sampler variant: pairs the climate fields of {@code base} with the corresponding functions of
     * {@code sampler}.
     */
    public static MarkerPairing ofSampler(NoiseRouter base, Climate.Sampler sampler) {
        MarkerPairing p = new MarkerPairing(samplerNodes, samplerReplaced);
        // Sampler names differ from the router's: vegetation pairs with humidity, and ridges pairs
        // with weirdness.
        p.pair(base.temperature(), sampler.temperature());
        p.pair(base.vegetation(), sampler.humidity());
        p.pair(base.continents(), sampler.continentalness());
        p.pair(base.erosion(), sampler.erosion());
        p.pair(base.depth(), sampler.depth());
        p.pair(base.ridges(), sampler.weirdness());
        if (p.visited.size() > samplerNodes) samplerNodes = p.visited.size();
        if (p.map.size() > samplerReplaced) samplerReplaced = p.map.size();
        return p;
    }

    /**
     * Explicitly register a wrapped equivalent for a base subtree.
     */
    public void put(DensityFunction base, DensityFunction chunk) {
        // Identity comparison: registering a node as its own equivalent is skipped, and a later
        // put for the same base replaces the earlier one.
        if (base != chunk) map.put(base, chunk);
    }

    /**
     * Never returns null: a node with no recorded counterpart resolves to itself.
     */
    public DensityFunction resolve(DensityFunction base) {
        DensityFunction r = map.get(base);
        return r != null ? r : base;
    }

    /**
     * Unlike resolve, returns null when no different counterpart was recorded, so callers can tell
     * an unpaired node apart.
     */
    public DensityFunction lookup(DensityFunction base) {
        return map.get(base);
    }

    private void pair(DensityFunction base, DensityFunction chunk) {
        // The real subtree hides behind the holder.
        if (base instanceof DensityFunctions.HolderHolder h) {
            // Only the base side is unwrapped, and the holder itself is never marked visited or
            // mapped.
            pair(h.function().value(), chunk);
            return;
        }
        // An already-visited node has already been paired and recursed into.
        if (visited.put(base, Boolean.TRUE) != null) return;

        if (base != chunk) map.put(base, chunk);

        // Each branch below needs both sides to be the same kind of node before it recurses into
        // the matching children.
        if (base instanceof DensityFunctions.MarkerOrMarked bm && chunk instanceof DensityFunctions.MarkerOrMarked cm) {
            pair(bm.wrapped(), cm.wrapped());
        } else if (base instanceof DensityFunctions.Ap2 b && chunk instanceof DensityFunctions.Ap2 c) {
            pair(b.argument1(), c.argument1());
            pair(b.argument2(), c.argument2());
        } else if (base instanceof DensityFunctions.Ap2 b && chunk instanceof DensityFunctions.MulOrAdd c) {
            // The chunk side has folded a binary op into one input, so the non-constant base
            // argument is paired. E.g. Ap2(Constant, X) against MulOrAdd(Y) pairs X with Y;
            // otherwise argument1 is paired. Holders are unwrapped before the constant check.
            if (unwrap(b.argument1()) instanceof DensityFunctions.Constant) pair(b.argument2(), c.input());
            else pair(b.argument1(), c.input());
        } else if (base instanceof DensityFunctions.MulOrAdd b && chunk instanceof DensityFunctions.MulOrAdd c) {
            pair(b.input(), c.input());
        } else if (base instanceof DensityFunctions.Mapped b && chunk instanceof DensityFunctions.Mapped c) {
            pair(b.input(), c.input());
        } else if (base instanceof DensityFunctions.Clamp b && chunk instanceof DensityFunctions.Clamp c) {
            pair(b.input(), c.input());
        } else if (base instanceof DensityFunctions.RangeChoice b && chunk instanceof DensityFunctions.RangeChoice c) {
            pair(b.input(), c.input());
            pair(b.whenInRange(), c.whenInRange());
            pair(b.whenOutOfRange(), c.whenOutOfRange());
        } else if (base instanceof DensityFunctions.ShiftedNoise b && chunk instanceof DensityFunctions.ShiftedNoise c) {
            pair(b.shiftX(), c.shiftX());
            pair(b.shiftY(), c.shiftY());
            pair(b.shiftZ(), c.shiftZ());
        } else if (base instanceof DensityFunctions.WeirdScaledSampler b && chunk instanceof DensityFunctions.WeirdScaledSampler c) {
            pair(b.input(), c.input());
        } else if (base instanceof DensityFunctions.BlendDensity b && chunk instanceof DensityFunctions.BlendDensity c) {
            pair(b.input(), c.input());
        } else if (base instanceof DensityFunctions.Spline b && chunk instanceof DensityFunctions.Spline c) {
            // Spline coordinates hold the child functions, so pairing continues through the spline
            // structure instead of through the node.
            pairSpline(b.spline(), c.spline());
        } else if (base.getClass() == chunk.getClass() && base.getClass().isRecord() && base != chunk) {
            // Same record class on both sides: pair the DensityFunction components through the record
            // accessors.
            for (Method accessor : FUNCTION_COMPONENTS.get(base.getClass())) {
                // A component whose accessor could not be made accessible is skipped, leaving that
                // subtree unpaired.
                if (accessor == null) continue;
                try {
                    Object bv = accessor.invoke(base);
                    Object cv = accessor.invoke(chunk);
                    // Both sides share one class, so the same accessor reads matching components;
                    // a pair is recorded only when both values are density functions.
                    if (bv instanceof DensityFunction bd && cv instanceof DensityFunction cd) pair(bd, cd);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A failing accessor leaves that component unpaired.
                }
            }
        } else if (hasChildren(base)) {
            // A node with children whose counterpart can't be walked in lockstep: record it.
            divergences.add(Names.mojangSimpleName(base.getClass()) + " vs "
                    + Names.mojangSimpleName(chunk.getClass())
                    + (chunk instanceof DensityFunctions.MarkerOrMarked mm ? "(" + mm.type() + ")" : ""));
        }
    }

    // Base nodes with children whose chunk counterpart couldn't be paired in lockstep.
    private final List<String> divergences = new ArrayList<>();
    /**
     * DensityFunction-typed record component accessors per class; null entries for inaccessible accessors.
     */
    private static final ClassValue<Method[]> FUNCTION_COMPONENTS = new ClassValue<>() {
        // ClassValue caches the result per class, so reflection runs once for each record type met
        // during pairing.
        @Override
        protected Method[] computeValue(Class<?> type) {
            List<Method> accessors = new ArrayList<>();
            try {
                RecordComponent[] components;
                // getRecordComponents returns null for non-record classes, and such classes get no
                // components.
                if ((components = type.getRecordComponents()) == null) return new Method[0];
                for (RecordComponent rc : components) {
                    // Only DensityFunction-typed components are kept, in declaration order, so the
                    // positions match for any two instances of the class.
                    if (DensityFunction.class.isAssignableFrom(rc.getType())) {
                        Method accessor;
                        try {
                            accessor = rc.getAccessor();
                            // setAccessible can throw a RuntimeException (for example when the
                            // module does not open the package), which is caught just below.
                            accessor.setAccessible(true);
                        } catch (RuntimeException inaccessible) {
                            accessor = null;
                        }
                        // A null is still added so the entry marks an inaccessible component,
                        // which pair() then skips.
                        accessors.add(accessor);
                    }
                }
            } catch (LinkageError noRecords) {
                // A class whose record metadata fails to link is treated as having no components.
                return new Method[0];
            }
            return accessors.toArray(new Method[0]);
        }
    };

    /**
     * Returns the live list, which holds entries only from this instance's pairing.
     */
    public List<String> divergences() {
        return divergences;
    }

    /**
     * Loops because holders can nest; the result is the first node that isn't a holder.
     */
    private static DensityFunction unwrap(DensityFunction f) {
        while (f instanceof DensityFunctions.HolderHolder h) f = h.function().value();
        return f;
    }

    private static boolean hasChildren(DensityFunction f) {
        // Lists the same node kinds the lockstep branches handle; a mismatched node of another
        // kind, such as a generic record, is dropped without a divergence entry.
        return f instanceof DensityFunctions.MarkerOrMarked || f instanceof DensityFunctions.Ap2
                || f instanceof DensityFunctions.MulOrAdd
                || f instanceof DensityFunctions.Mapped || f instanceof DensityFunctions.Clamp
                || f instanceof DensityFunctions.RangeChoice || f instanceof DensityFunctions.ShiftedNoise
                || f instanceof DensityFunctions.WeirdScaledSampler || f instanceof DensityFunctions.BlendDensity
                || f instanceof DensityFunctions.Spline;
    }

    private void pairSpline(CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> base,
                            CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> chunk) {
        // Only multipoint splines are walked; any other spline pair, such as constants, has no
        // functions to pair.
        if (base instanceof CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> b
                && chunk instanceof CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> c) {
            // Coordinate holders are unwrapped on both sides here, unlike the one-sided unwrap at
            // the top of pair().
            pair(b.coordinate().function().value(), c.coordinate().function().value());
            List<CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>> bv = b.values();
            List<CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>> cv = c.values();
            // Points are paired by index up to the shorter list, so extra points on either side
            // stay unpaired.
            for (int i = 0; i < bv.size() && i < cv.size(); i++) pairSpline(bv.get(i), cv.get(i));
        }
    }
}
