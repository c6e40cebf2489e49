/*
 * Replaces the multipoint spline's mapping with a recursive one: the visitor converts this
 * spline's coordinate, each child spline maps itself with the same visitor, and the results are
 * fed to the target's static factory.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.ToFloatFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Maps a multipoint spline: the coordinate and every point value go through the visitor, and the spline is rebuilt
 * with the original locations and derivatives.
 */
@Mixin(value = CubicSpline.Multipoint.class, priority = 5000)
public abstract class SplineMultipointMapMixin<C, I extends ToFloatFunction<C>> {
    @Shadow
    @Final
    private I coordinate;

    @Shadow
    @Final
    private float[] locations;

    @Shadow
    @Final
    private List<CubicSpline<C, I>> values;

    @Shadow
    @Final
    private float[] derivatives;

    @Shadow
    static <C, I extends ToFloatFunction<C>> CubicSpline.Multipoint<C, I> create(
            I coordinate, float[] locations, List<CubicSpline<C, I>> values, float[] derivatives) {
        // Mixin discards shadow bodies, so this throw never runs; calls reach the target's own
        // factory.
        throw new AssertionError();
    }

    @Unique
    private CubicSpline<C, I> ga2$mapAll(CubicSpline.CoordinateVisitor<I> visitor) {
        I mappedCoordinate = visitor.visit(this.coordinate);
        // An Object array is used because generic arrays cannot be created; order matches values,
        // one entry per location.
        Object[] mapped = new Object[this.values.size()];
        for (int i = 0; i < mapped.length; i++) {
            mapped[i] = this.values.get(i).mapAll(visitor);
        }
        // The location and derivative arrays are shared, not copied, with the new spline.
        return create(mappedCoordinate, this.locations, Collections.unmodifiableList((List) Arrays.asList(mapped)), this.derivatives);
    }
}
