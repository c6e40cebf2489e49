package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.StepFeatureSet;

import it.unimi.dsi.fastutil.ints.IntArraySet;

import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the {@link IntArraySet} that {@code applyBiomeDecoration} creates with a
 * {@link StepFeatureSet}.
 *
 * <p>{@code @WrapOperation} so the replacement is gated by the FeatureTargets
 * {@code decorationSteps} hook; when the hook is off, vanilla's set is created.
 */
@Mixin(ChunkGenerator.class)
public abstract class DecorationStepSetMixin {

    /**
     * Resolved once at class load; allowed() is then checked on every call.
     */
    @Unique private static final FeatureTargets.Hook GA2_HOOK = FeatureTargets.hook("decorationSteps");

    // require=0: the target may be absent without failing the mixin.
    @WrapOperation(method = "applyBiomeDecoration",
            at = @At(value = "NEW", target = "()Lit/unimi/dsi/fastutil/ints/IntArraySet;"),
            require = 0)
    private IntArraySet ga2$stepSet(Operation<IntArraySet> original) {
        // Either way the caller still gets an IntArraySet, because StepFeatureSet is returned
        // where vanilla's type is expected.
        return GA2_HOOK.allowed() ? new StepFeatureSet() : original.call();
    }
}
