package dev.milemex.generatoraccelerator2.structure;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.structure.StructureInvoker;

import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.NetherFossilStructure;

/**
 * Early exit for the {@link NetherFossilStructure} start search.
 *
 * <p>On a copy of the context's random, this draws the column and the start height, then tests the
 * biome once per quart (4 blocks) from above sea level up to below the start height. When none of
 * those heights has a valid biome, the start is skipped.</p>
 */
public final class FossilProbe {
    private FossilProbe() {
    }

    /** Emergency brake, flip to reach the vanilla probes. */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fossilProbe"));

    public static final LongAdder PROBES = new LongAdder();
    public static final LongAdder SKIPPED = new LongAdder();

    // Stands down when another mod changed the hooked target, see HookTargets.
    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.fossilProbe");

    /** Whether no tested height has a valid biome, so the fossil start can be skipped. */
    public static boolean skip(Structure structure, HeightProvider height,
                               Structure.GenerationContext context) {
        if (!ENABLED || structure.getClass() != NetherFossilStructure.class || !HOOK.allowed()) {
            return false;
        }
        // Drawn from a copy, so the context's random is left as it was.
        WorldgenRandom random = copy(context.random());
        if (random == null) {
            return false;
        }
        PROBES.increment();
        ChunkPos chunkPos = context.chunkPos();
        // The draws happen in the same order as the structure's own start search: x, then z, then
        // the height. The copy must stay in step with that order, or the probe tests a different
        // column.
        int x = chunkPos.getMinBlockX() + random.nextInt(16);
        int z = chunkPos.getMinBlockZ() + random.nextInt(16);
        int seaLevel = context.chunkGenerator().getSeaLevel();
        int start = height.sample(random, new WorldGenerationContext(
                context.chunkGenerator(), context.heightAccessor()));
        // One biome test per quart, since heights within a quart share a biome.
        int lastQuart = Integer.MIN_VALUE;
        // If start is at most seaLevel + 1, the loop never runs and the start is skipped.
        for (int y = seaLevel + 1; y <= start - 1; y++) {
            // The shift floors toward negative infinity, so negative heights group correctly; for
            // example y = -1 gives quart -1.
            int quart = y >> 2;
            if (quart != lastQuart) {
                lastQuart = quart;
                Structure.GenerationStub stub = new Structure.GenerationStub(
                        new BlockPos(x, y, z), builder -> {
                });
                // One valid height is enough to keep vanilla's search, so the method returns false
                // right away.
                if (StructureInvoker.ga2$isValidBiome(stub, context)) {
                    return false;
                }
            }
        }
        SKIPPED.increment();
        return true;
    }

    /**
     * A copy of the random to draw from, or {@code null} when it is not exactly a
     * {@link WorldgenRandom} over a {@link LegacyRandomSource} without a pending gaussian.
     */
    @Nullable
    static WorldgenRandom copy(WorldgenRandom random) {
        // Exact classes only, not subclasses.
        if (random.getClass() != WorldgenRandom.class
                || !(random.randomSource instanceof LegacyRandomSource legacy)
                || legacy.getClass() != LegacyRandomSource.class
                || legacy.gaussianSource.haveNextNextGaussian) {
            return null;
        }
        // The seed is overwritten on the next line, so the constructor's seed does not matter.
        LegacyRandomSource source = new LegacyRandomSource(0L);
        source.seed.set(legacy.seed.get());
        return new WorldgenRandom(source);
    }

}
