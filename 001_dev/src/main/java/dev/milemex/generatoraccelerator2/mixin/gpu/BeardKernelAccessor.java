package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.levelgen.Beardifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static beard kernel array of {@link Beardifier}.
 */
@Mixin(Beardifier.class)
public interface BeardKernelAccessor {
    @Accessor("BEARD_KERNEL")
    static float[] ga2$beardKernel() {
        // Mixin replaces this body. Reaching the throw means the accessor was never applied.
        throw new AssertionError();
    }
}
