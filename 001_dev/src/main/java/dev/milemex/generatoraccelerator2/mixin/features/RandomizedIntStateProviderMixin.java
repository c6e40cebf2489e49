/*
 * Replaces RandomizedIntStateProvider.getState at its head and never lets the vanilla body run. It
 * takes a state from the source provider, sets the named integer property to a sampled value and
 * returns it. The resolved property is kept in the shadowed property field and reused while the
 * source's states carry it.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.RandomizedIntStateProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Replaces getState: reads the cached property once and only looks it up again when the state lacks it.
@Mixin(RandomizedIntStateProvider.class)
public abstract class RandomizedIntStateProviderMixin {
    @Shadow @Final private BlockStateProvider source;
    @Shadow @Final private String propertyName;
    @Shadow @Nullable private IntegerProperty property;
    @Shadow @Final private IntProvider values;

    /**
     * Mixin links calls here to the target's own static findProperty, so this body is not used at
     * run time.
     */
    @Shadow @Nullable private static IntegerProperty findProperty(final BlockState state, final String propertyName) {
        throw new AssertionError();
    }

    @Inject(method = "getState", at = @At("HEAD"), cancellable = true)
    private void ga2$readOnce(final WorldGenLevel level, final RandomSource random, final BlockPos pos, final CallbackInfoReturnable<BlockState> cir) {
        // The source is asked once per call, and its state serves both the property check and the
        // result.
        final BlockState state = this.source.getState(level, random, pos);
        IntegerProperty p = this.property;
        // A cached property that the new state lacks, such as when the source yields a different
        // block, triggers a fresh lookup by name; otherwise no name search runs.
        if (p == null || !state.hasProperty(p)) {
            p = findProperty(state, this.propertyName);
            if (p == null) {
                cir.setReturnValue(state); // no such property: leave the state untouched
                return;
            }
            // Only a found property replaces the cache; a miss leaves the earlier value in place.
            this.property = p;
        }
        // The random source is sampled only here, so a state without the property consumes no
        // random values.
        cir.setReturnValue(state.setValue(p, this.values.sample(random)));
    }
}
