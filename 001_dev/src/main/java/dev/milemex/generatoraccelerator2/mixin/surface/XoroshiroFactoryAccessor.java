package dev.milemex.generatoraccelerator2.mixin.surface;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the two seed halves off an Xoroshiro positional random factory. */
@Mixin(XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class)
public interface XoroshiroFactoryAccessor {
    /**
     * Both halves are needed to rebuild an Xoroshiro positional random that matches vanilla.
     */
    @Accessor("seedLo")
    long ga2$seedLo();

    @Accessor("seedHi")
    long ga2$seedHi();
}
