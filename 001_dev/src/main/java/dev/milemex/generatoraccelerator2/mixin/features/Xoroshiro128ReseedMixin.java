package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.fast.Reseed;

import net.minecraft.world.level.levelgen.Xoroshiro128PlusPlus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Adds in-place re-seeding to xoroshiro128++: {@code seedLo}/{@code seedHi} are plain longs,
 *  so this is a bare re-seed. */
@Mixin(Xoroshiro128PlusPlus.class)
public abstract class Xoroshiro128ReseedMixin implements Reseed {

    @Shadow private long seedLo;
    @Shadow private long seedHi;

    @Override
    public void ga2$reseed(long lo, long hi) {
        // Both words are set here, so the generator continues from the new state without a new
        // instance.
        this.seedLo = lo;
        this.seedHi = hi;
        // (0,0) is xoroshiro's absorbing state; replace it with a fixed non-zero seed
        if ((lo | hi) == 0L) {
            this.seedLo = 0x9E3779B97F4A7C15L;
            this.seedHi = 0x6A09E667F3BCC909L;
        }
    }
}
