/*
 * Mixin invoker exposing PalettedContainer's private createOrReuseData, which builds a Data for a
 * bit count from a previous Data or null.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code PalettedContainer.createOrReuseData}.
 */
@Mixin(PalettedContainer.class)
public interface PalettedContainerInvoker {
    @Invoker("createOrReuseData")
    PalettedContainer.Data ga2$createOrReuseData(@Nullable PalettedContainer.Data previous, int bits);
}
