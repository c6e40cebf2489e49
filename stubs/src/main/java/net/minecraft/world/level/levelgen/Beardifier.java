// Stand-in for Minecraft's Beardifier: only the members this project calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    public static final Beardifier EMPTY = new Beardifier(List.of(), List.of(), null);

    private final List<Rigid> pieces;
    private final List<JigsawJunction> junctions;
    private final BoundingBox affectedBox;

    public Beardifier(List<Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
        this.pieces = pieces;
        this.junctions = junctions;
        this.affectedBox = affectedBox;
    }

    /** The stand-in StructureManager holds no structure starts, so no piece reaches the chunk. */
    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos pos) {
        return EMPTY;
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }

    /** The stand-in leaves out the structure kernel: pieces add no density. */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        return 0.0;
    }

    @Override
    public double minValue() {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException("the stand-in beardifier has no codec");
    }
}
