package dev.milemex.generatoraccelerator2.mixin.dfc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_6492;
import net.minecraft.class_6501;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Maps a multipoint spline: the coordinate and every point value go through the visitor, and the spline is rebuilt
 * with the original locations and derivatives.
 */
@Mixin(value = class_6492.class_6738.class, priority = 5000)
public abstract class SplineMultipointMapMixin<C, I extends class_6501<C>> {
    @Shadow
    @Final
    private I comp_229;

    @Shadow
    @Final
    private float[] comp_230;

    @Shadow
    @Final
    private List<class_6492<C, I>> comp_231;

    @Shadow
    @Final
    private float[] comp_232;

    @Shadow
    static <C, I extends class_6501<C>> class_6492.class_6738<C, I> method_41299(
            I coordinate, float[] locations, List<class_6492<C, I>> values, float[] derivatives) {
        // Shadow stub; Mixin binds it to the real static factory, so this body never runs.
        throw new AssertionError();
    }

    @Unique
    private class_6492<C, I> ga2$mapAll(class_6492.class_7073<I> visitor) {
        // The coordinate is visited before the point values, so visitor side effects happen in
        // that order.
        I mappedCoordinate = visitor.visit(this.comp_229);
        // Built as an Object array because generic arrays cannot be created; the list wrapping it
        // is read-only.
        Object[] mapped = new Object[this.comp_231.size()];
        for (int i = 0; i < mapped.length; i++) {
            mapped[i] = this.comp_231.get(i).method_41187(visitor);
        }
        // Locations and derivatives are passed as the same arrays, so the new spline shares them
        // with this one.
        return method_41299(mappedCoordinate, this.comp_230, Collections.unmodifiableList(Arrays.asList(mapped)), this.comp_232);
    }
}
