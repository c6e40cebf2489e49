/*
 * Replaces MonsterRoomFeature placement with MonsterRoomFast.place when the level is a plain
 * Ga2Region, feature hooks are enabled and the MONSTER_ROOM compat gate allows it. Any other case
 * returns early without setting a value, so vanilla places the room.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.MonsterRoomFast;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fast path for monster rooms (see {@link MonsterRoomFast}). */
@Mixin(value = MonsterRoomFeature.class, priority = 5000)
public abstract class MonsterRoomFeatureMixin {
    // Gated through FeaturesCompat.MONSTER_ROOM.
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // getClass() gives the runtime class, which may extend MonsterRoomFeature; ModdedFeatures
        // uses both classes to decide whether the fast path may replace it.
        if (!ModdedFeatures.fastPath(getClass(), MonsterRoomFeature.class)) return;
        if (ctx.level() instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.MONSTER_ROOM.allowed()) {
            // The double cast through Object lets the mixin refer to the target instance, which
            // MonsterRoomFast receives as the feature.
            Feature<?> self = (MonsterRoomFeature) (Object) this;
            // Setting the return value cancels vanilla place, and the fast path's boolean is
            // returned instead.
            cir.setReturnValue(MonsterRoomFast.place(self, ctx, region));
        }
    }
}
