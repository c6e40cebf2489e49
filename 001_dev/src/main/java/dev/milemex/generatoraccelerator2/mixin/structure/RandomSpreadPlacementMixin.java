/*
 * Computes, for a chunk coordinate, the chunk inside its spacing-sized cell where a random-spread
 * structure may start. The cell is found by floor division. The WorldgenRandom from
 * PlacementRandoms is reseeded from the world seed, the cell and the salt. Two offsets drawn from
 * it then shift the cell's corner.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.PlacementRandoms;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Computes a random-spread placement's candidate chunk for a cell, drawing the offsets from the
 * random supplied by {@link PlacementRandoms}.
 */
@Mixin(value = RandomSpreadStructurePlacement.class, priority = 5000)
public abstract class RandomSpreadPlacementMixin extends StructurePlacement {
    @Shadow @Final private int spacing;
    @Shadow @Final private int separation;
    @Shadow @Final private RandomSpreadType spreadType;

    /**
     * Required only so the class compiles as a subclass of StructurePlacement, which gives it
     * access to salt().
     */
    protected RandomSpreadPlacementMixin() {
        super(null, null, 0.0f, 0, null);
    }

    @Unique
    private ChunkPos ga2$getPotentialStructureChunk(long seed, int x, int z) {
        // floorDiv keeps negative coordinates in the right cell: with spacing 32, x = -1 lands in
        // cell -1, where plain division would give 0.
        int cellX = Math.floorDiv(x, this.spacing);
        int cellZ = Math.floorDiv(z, this.spacing);
        WorldgenRandom worldgenrandom = PlacementRandoms.worldgen();
        // Fully reseeds the random, so whatever state it held from earlier use does not affect the
        // offsets.
        worldgenrandom.setLargeFeatureWithSalt(seed, cellX, cellZ, this.salt());
        // Offsets fall in [0, range); with spacing 32 and separation 8 they range 0..23.
        int range = this.spacing - this.separation;
        // X is drawn before Z from the same sequence; swapping the two calls would move every
        // candidate chunk.
        int offsetX = this.spreadType.evaluate(worldgenrandom, range);
        int offsetZ = this.spreadType.evaluate(worldgenrandom, range);
        // Example: with spacing 32, x = 70 gives cell 2, and offsetX 5 gives candidate chunk x 64
        // + 5 = 69.
        return new ChunkPos(cellX * this.spacing + offsetX, cellZ * this.spacing + offsetZ);
    }
}
