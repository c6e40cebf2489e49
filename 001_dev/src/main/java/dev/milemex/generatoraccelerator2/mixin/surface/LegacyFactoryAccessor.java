package dev.milemex.generatoraccelerator2.mixin.surface;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the seed off a legacy positional random factory. */
@Mixin(LegacyRandomSource.LegacyPositionalRandomFactory.class)
public interface LegacyFactoryAccessor {
    /**
     * Exposes the legacy seed so positional randoms can be rebuilt to match vanilla output.
     */
    @Accessor("seed")
    long ga2$seed();
}
