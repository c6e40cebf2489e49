/*
 * Four probability checks for structure placement. Each reseeds the WorldgenRandom supplied by
 * PlacementRandoms and compares one draw against the given probability. They differ in how the
 * seed is built and in what is drawn. Because each method reseeds before drawing, the shared
 * random's earlier state never affects a result.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.PlacementRandoms;

import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * The placement probability reducers, drawing from the random supplied by {@link PlacementRandoms}
 * instead of creating a new one for each call.
 */
@Mixin(value = StructurePlacement.class, priority = 5000)
public abstract class StructurePlacementRandomsMixin {
    /**
     * Draws one float and passes when it is below the probability, so a probability of 1 always
     * passes and 0 never does.
     */
    @Unique
    private static boolean ga2$probabilityReducer(long seed, int salt, int x, int z, float probability) {
        WorldgenRandom worldgenrandom = PlacementRandoms.worldgen();
        worldgenrandom.setLargeFeatureWithSalt(seed, salt, x, z);
        return worldgenrandom.nextFloat() < probability;
    }

    /**
     * Ignores the salt: the seed comes only from the world seed and the coordinates, and a double
     * is compared with the float probability.
     */
    @Unique
    private static boolean ga2$legacyProbabilityReducerWithDouble(long seed, int salt, int x, int z, float probability) {
        WorldgenRandom worldgenrandom = PlacementRandoms.worldgen();
        worldgenrandom.setLargeFeatureSeed(seed, x, z);
        return worldgenrandom.nextDouble() < probability;
    }

    /**
     * Ignores the salt argument and always seeds with the same fixed salt.
     */
    @Unique
    private static boolean ga2$legacyArbitrarySaltProbabilityReducer(long seed, int salt, int x, int z, float probability) {
        WorldgenRandom worldgenrandom = PlacementRandoms.worldgen();
        worldgenrandom.setLargeFeatureWithSalt(seed, x, z, 10387320);
        return worldgenrandom.nextFloat() < probability;
    }

    @Unique
    private static boolean ga2$legacyPillagerOutpostReducer(long seed, int salt, int x, int z, float probability) {
        // Arithmetic shifts divide by 16 rounding down: x = 40 gives 2, and x = -1 gives -1.
        int i = x >> 4;
        int j = z >> 4;
        WorldgenRandom worldgenrandom = PlacementRandoms.worldgen();
        // Shift binds tighter than XOR, so the seed is i ^ (j << 4) ^ seed.
        worldgenrandom.setSeed(i ^ j << 4 ^ seed);
        // One value is drawn and discarded before the test draw, which shifts the sequence by one.
        worldgenrandom.nextInt();
        // With probability 0.25 the bound is 1 / 0.25 = 4, and the check passes when nextInt(4) is
        // 0, about one time in four.
        return worldgenrandom.nextInt((int)(1.0F / probability)) == 0;
    }

}
