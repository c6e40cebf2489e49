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

    /** The beard's Gaussian at each offset within 12 blocks each way, z-major, then x, then y. */
    private static final float[] BEARD_KERNEL = new float[24 * 24 * 24];

    static {
        for (int dz = -12; dz < 12; dz++) {
            for (int dx = -12; dx < 12; dx++) {
                for (int dy = -12; dy < 12; dy++) {
                    BEARD_KERNEL[(dz + 12) * 576 + (dx + 12) * 24 + dy + 12] =
                            (float) Math.exp(-((double) dx * dx + (dy + 0.5) * (dy + 0.5) + (double) dz * dz) / 16.0);
                }
            }
        }
    }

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
        // Always the empty beardifier in this stub, whatever the chunk; Minecraft gathers the
        // rigid pieces and jigsaw junctions of the terrain-adjusting structures that reach the
        // chunk.
        return EMPTY;
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }

    /** Each piece's bury or beard density by its terrain adjustment, plus each junction's beard. */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        double density = 0.0;
        for (Rigid rigid : pieces) {
            BoundingBox box = rigid.box();
            int xa = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
            int za = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
            int groundY = box.minY() + rigid.groundLevelDelta();
            int toGround = y - groundY;
            density += switch (rigid.terrainAdjustment()) {
                case NONE -> 0.0;
                case BURY -> getBuryContribution(xa, toGround / 2.0, za);
                case BEARD_THIN -> getBeardContribution(xa, toGround, za, toGround) * 0.8;
                case BEARD_BOX -> getBeardContribution(xa, Math.max(0, Math.max(groundY - y, y - box.maxY())), za, toGround) * 0.8;
                case ENCAPSULATE -> getBuryContribution(xa / 2.0,
                        Math.max(0, Math.max(box.minY() - y, y - box.maxY())) / 2.0, za / 2.0) * 0.8;
            };
        }
        for (JigsawJunction junction : junctions) {
            int dy = y - junction.getSourceGroundY();
            density += getBeardContribution(x - junction.getSourceX(), dy, z - junction.getSourceZ(), dy) * 0.4;
        }
        return density;
    }

    /** Falls from 1 at the box to 0 at 6 blocks away. */
    private static double getBuryContribution(double dx, double dy, double dz) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return distance >= 6.0 ? 0.0 : 1.0 - distance / 6.0;
    }

    /** A Gaussian of the offset within 12 blocks each way (24 per axis), signed by the side of the ground. */
    private static double getBeardContribution(int dx, int dy, int dz, int toGround) {
        if (dx < -12 || dx >= 12 || dy < -12 || dy >= 12 || dz < -12 || dz >= 12) return 0.0;
        double y = toGround + 0.5;
        double squared = (double) dx * dx + y * y + (double) dz * dz;
        float kernel = BEARD_KERNEL[(dz + 12) * 576 + (dx + 12) * 24 + dy + 12];
        return -y / Math.sqrt(squared / 2.0) / 2.0 * kernel;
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
        // Throws in this stub, where Minecraft's beardifier returns a codec.
        throw new UnsupportedOperationException("the stand-in beardifier has no codec");
    }
}
