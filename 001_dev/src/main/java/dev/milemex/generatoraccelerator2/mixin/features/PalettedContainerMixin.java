package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.FirstSeenIds;

import java.util.function.Consumer;

import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * High priority applies this head injection relative to other mixins on PalettedContainer.
 */
@Mixin(value = PalettedContainer.class, priority = 5000)
public abstract class PalettedContainerMixin<T> {

    /**
     * Fast path for {@code getAll(Consumer)}:
     *
     * <ul>
     *   <li>{@code size == 1}: only one state can be present, so it is passed to the consumer once.
     *   <li>palette of at most 64 entries: the packed storage is walked once, collecting the distinct ids in
     *       first-seen order, and each distinct value is passed to the consumer once.
     * </ul>
     *
     * Larger palettes and disabled features run the vanilla body.
     */
    @Inject(method = "getAll", at = @At("HEAD"), cancellable = true)
    private void ga2$getAllSingle(Consumer<T> consumer, CallbackInfo ci) {
        // When features are disabled or decoration is not allowed, the vanilla getAll runs
        // unchanged.
        if (!FeatureHooks.enabled() || !FeaturesCompat.decorationAllowed()) return;

        PalettedContainer.Data<T> data = ((PalettedContainer<T>) (Object) this).data;
        Palette<T> palette = data.palette();
        int size = palette.getSize();
        // With one palette entry every slot holds id 0, so the consumer sees exactly one value
        // instead of one per slot.
        if (size == 1) {
            consumer.accept(palette.valueFor(0)); // uniform section: write the only value once
            ci.cancel();
        } else if (size <= 64) {
            // The collector is pooled, so every take must be matched by the give in the finally
            // block, even when the consumer throws.
            FirstSeenIds seen = FirstSeenIds.take();
            try {
                data.storage().getAll(seen);
                // Only the distinct ids are replayed. A 4096-entry section with three ids calls
                // the consumer three times.
                for (int i = 0, n = seen.count; i < n; i++) consumer.accept(palette.valueFor(seen.order[i]));
            } finally {
                FirstSeenIds.give();
            }
            // Cancelling skips the vanilla walk. Only palettes with more than 64 entries reach it.
            ci.cancel();
        }
        // larger palette: fall through to vanilla
    }
}
