package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.OreVeinifier;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * The ore veinifier's per-block rule, bound to the seeds of a Xoroshiro positional factory. The block's random stream is derived inline
 * from the block position and those seeds instead of through the factory.
 */
public final class VeinRule implements NoiseChunk.BlockStateFiller {
    private final DensityFunction toggle;
    private final DensityFunction ridged;
    private final DensityFunction gap;
    private final long seedLo;
    private final long seedHi;

    private VeinRule(DensityFunction toggle, DensityFunction ridged, DensityFunction gap, long seedLo, long seedHi) {
        this.toggle = toggle;
        this.ridged = ridged;
        this.gap = gap;
        this.seedLo = seedLo;
        this.seedHi = seedHi;
    }

    /** The rule bound to a factory, or null when the factory is not a Xoroshiro positional factory. */
    @Nullable
    public static VeinRule of(DensityFunction toggle, DensityFunction ridged, DensityFunction gap, PositionalRandomFactory random) {
        // Requires the exact class, not a subclass, because the seeds are read through the
        // accessor cast below.
        if (random == null || random.getClass() != XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            return null;
        }
        XoroshiroFactoryAccessor seeds = (XoroshiroFactoryAccessor) random;
        return new VeinRule(toggle, ridged, gap, seeds.ga2$seedLo(), seeds.ga2$seedHi());
    }

    /**
     * One block: the toggle value's sign picks the vein type, the distance to the type's y range and a first roll gate the block, the ridged
     * value gates it again, and a second roll together with the gap value decides between ore and filler; a third roll picks raw ore blocks.
     */
    @Override
    @Nullable
    public BlockState calculate(DensityFunction.FunctionContext ctx) {
        double toggleValue = this.toggle.compute(ctx);
        int blockY = ctx.blockY();
        OreVeinifier.VeinType type = toggleValue > 0.0D ? OreVeinifier.VeinType.COPPER : OreVeinifier.VeinType.IRON;
        double absToggle = Math.abs(toggleValue);
        // A negative distance on either side means the block is outside the type's y range and is
        // rejected.
        int distTop = type.maxY - blockY;
        int distBottom = blockY - type.minY;
        if (distBottom < 0 || distTop < 0) {
            return null;
        }
        int minDist = Math.min(distTop, distBottom);
        // The edge bias ramps from -0.2 at the range edge to 0 at 20 blocks in. For example, 10
        // blocks from the edge gives -0.1, so the toggle magnitude then needs at least 0.5.
        double edgeBias = Mth.clampedMap((double) minDist, 0.0D, 20.0D, -0.2D, 0.0D);
        if (absToggle + edgeBias < 0.4000000059604645D) {
            return null;
        }
        // Seed the block's positional stream from its position hash and the factory's seeds.
        long lo = Mth.getSeed(ctx.blockX(), blockY, ctx.blockZ()) ^ this.seedLo;
        long hi = this.seedHi;
        if ((lo | hi) == 0L) { // an all-zero Xoroshiro state is replaced by fixed constants
            lo = -7046029254386353131L;
            hi = 7640891576956012809L;
        }
        // One Xoroshiro128++ step: the output is computed from the state before the update, then
        // the state advances.
        long rnd = java.lang.Long.rotateLeft(lo + hi, 17) + lo;
        hi ^= lo;
        lo = java.lang.Long.rotateLeft(lo, 49) ^ hi ^ (hi << 21);
        hi = java.lang.Long.rotateLeft(hi, 28);
        // The top 24 bits times 2^-24 give a float in [0,1). Blocks that roll above 0.7 are
        // dropped.
        if ((float) (rnd >>> 40) * 5.9604645E-8F > 0.7F) {
            return null;
        }
        // The ridged value is evaluated only after the cheaper checks pass, so it is never
        // computed for blocks already rejected.
        if (this.ridged.compute(ctx) >= 0.0D) {
            return null;
        }
        // The ore chance rises linearly from 0.1 to 0.3 as the toggle magnitude goes from 0.4 to
        // 0.6, clamped outside that span.
        double threshold = Mth.clampedMap(absToggle, 0.4000000059604645D, 0.6000000238418579D, 0.10000000149011612D, 0.30000001192092896D);
        rnd = java.lang.Long.rotateLeft(lo + hi, 17) + lo;
        hi ^= lo;
        lo = java.lang.Long.rotateLeft(lo, 49) ^ hi ^ (hi << 21);
        hi = java.lang.Long.rotateLeft(hi, 28);
        // The gap value is evaluated only when the roll passes, because of short-circuit
        // evaluation.
        if (((float) (rnd >>> 40) * 5.9604645E-8F) < threshold && this.gap.compute(ctx) > -0.30000001192092896D) {
            // The third roll does not advance the state, since nothing reads the state afterwards.
            rnd = java.lang.Long.rotateLeft(lo + hi, 17) + lo;
            return (float) (rnd >>> 40) * 5.9604645E-8F < 0.02F ? type.rawOreBlock : type.ore;
        }
        return type.filler;
    }
}
