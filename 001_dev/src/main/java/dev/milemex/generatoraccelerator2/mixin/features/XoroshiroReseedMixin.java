package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.fast.Reseed;

import net.minecraft.world.level.levelgen.MarsagliaPolarGaussian;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.Xoroshiro128PlusPlus;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Adds in-place re-seeding to {@link XoroshiroRandomSource}. */
@Mixin(XoroshiroRandomSource.class)
public abstract class XoroshiroReseedMixin {

    @Shadow private Xoroshiro128PlusPlus randomNumberGenerator;
    @Shadow @Final private MarsagliaPolarGaussian gaussianSource;

    /** Seeds like {@code setSeed} (xor 0x6a09…, +golden, stafford-13), but writes into the
     *  existing generator instead of a new instance. */
    @Unique
    public void ga2$setSeed(long seed) {
        // The second word is the first plus the constant, and each word is then mixed separately.
        long lo = seed ^ 0x6A09E667F3BCC909L;
        long hi = lo + -7046029254386353131L;
        ((Reseed) this.randomNumberGenerator).ga2$reseed(
                RandomSupport.mixStafford13(lo),
                RandomSupport.mixStafford13(hi));
        // Resets the cached Gaussian so a value from the old seed can't leak past the re-seed.
        this.gaussianSource.reset();
    }
}
