package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.ClimateSearch;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every {@code Climate.ParameterList.findValue} is answered by
 * {@link ClimateSearch} instead of the R-tree walk whenever that search is
 * enabled and the list has a tree; otherwise the vanilla walk runs.
 */
@Mixin(Climate.ParameterList.class)
public abstract class ClimateParameterListMixin<T> {

  @Shadow
  @Final
  private Climate.RTree<T> index;

  @Inject(method = "findValue(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;",
      at = @At("HEAD"), cancellable = true)
  private void ga2$flatSearch(final Climate.TargetPoint target, final CallbackInfoReturnable<T> cir) {
    // A list without a tree, or a disabled search, keeps the vanilla walk.
    if (index != null && ClimateSearch.enabled()) {
      // Setting the return value cancels the method, so the vanilla R-tree walk does not run for
      // this lookup.
      cir.setReturnValue(ClimateSearch.search(index, target));
    }
  }
}
