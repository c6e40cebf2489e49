// Stand-in for Minecraft's OreFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature extends Feature<OreConfiguration> {
    /**
     * A vein of spheres along a random line through the origin, each target replaced by its ore where
     * some column of the vein's box reaches its bottom; an ore next to air is kept only past the
     * discard chance.
     */
    @Override
    public boolean place(FeaturePlaceContext<OreConfiguration> context) {
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        WorldGenLevel level = context.level();
        OreConfiguration config = context.config();
        float angle = random.nextFloat() * (float) Math.PI;
        float radius = config.size / 8.0F;
        int spread = Mth.ceil((config.size / 16.0F * 2.0F + 1.0F) / 2.0F);
        double x0 = origin.getX() + Math.sin(angle) * radius;
        double x1 = origin.getX() - Math.sin(angle) * radius;
        double z0 = origin.getZ() + Math.cos(angle) * radius;
        double z1 = origin.getZ() - Math.cos(angle) * radius;
        double y0 = origin.getY() + random.nextInt(3) - 2;
        double y1 = origin.getY() + random.nextInt(3) - 2;
        int minX = origin.getX() - Mth.ceil(radius) - spread;
        int minY = origin.getY() - 2 - spread;
        int minZ = origin.getZ() - Mth.ceil(radius) - spread;
        int width = 2 * (Mth.ceil(radius) + spread);
        int height = 2 * (2 + spread);
        for (int x = minX; x <= minX + width; x++) {
            for (int z = minZ; z <= minZ + width; z++) {
                if (minY <= level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z)) {
                    return doPlace(level, random, config, x0, x1, z0, z1, y0, y1, minX, minY, minZ, width, height);
                }
            }
        }
        return false;
    }

    private boolean doPlace(WorldGenLevel level, RandomSource random, OreConfiguration config, double minX, double maxX,
            double minZ, double maxZ, double minY, double maxY, int x, int y, int z, int width, int height) {
        int placed = 0;
        BitSet visited = new BitSet(width * height * width);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int size = config.size;
        double[] spheres = new double[size * 4];
        for (int i = 0; i < size; i++) {
            float t = (float) i / (float) size;
            double scale = random.nextDouble() * size / 16.0;
            spheres[i * 4] = Mth.lerp(t, minX, maxX);
            spheres[i * 4 + 1] = Mth.lerp(t, minY, maxY);
            spheres[i * 4 + 2] = Mth.lerp(t, minZ, maxZ);
            spheres[i * 4 + 3] = ((Mth.sin((float) Math.PI * t) + 1.0F) * scale + 1.0) / 2.0;
        }
        // A sphere inside another is dropped.
        for (int i = 0; i < size - 1; i++) {
            if (spheres[i * 4 + 3] <= 0.0) continue;
            for (int j = i + 1; j < size; j++) {
                if (spheres[j * 4 + 3] <= 0.0) continue;
                double dx = spheres[i * 4] - spheres[j * 4];
                double dy = spheres[i * 4 + 1] - spheres[j * 4 + 1];
                double dz = spheres[i * 4 + 2] - spheres[j * 4 + 2];
                double dr = spheres[i * 4 + 3] - spheres[j * 4 + 3];
                if (dr * dr > dx * dx + dy * dy + dz * dz) {
                    if (dr > 0.0) spheres[j * 4 + 3] = -1.0;
                    else spheres[i * 4 + 3] = -1.0;
                }
            }
        }
        for (int i = 0; i < size; i++) {
            double r = spheres[i * 4 + 3];
            if (r < 0.0) continue;
            double cx = spheres[i * 4], cy = spheres[i * 4 + 1], cz = spheres[i * 4 + 2];
            int fromX = Math.max(Mth.floor(cx - r), x), fromY = Math.max(Mth.floor(cy - r), y), fromZ = Math.max(Mth.floor(cz - r), z);
            int toX = Math.max(Mth.floor(cx + r), fromX), toY = Math.max(Mth.floor(cy + r), fromY), toZ = Math.max(Mth.floor(cz + r), fromZ);
            for (int bx = fromX; bx <= toX; bx++) {
                double dx = (bx + 0.5 - cx) / r;
                if (!(dx * dx < 1.0)) continue;
                for (int by = fromY; by <= toY; by++) {
                    double dy = (by + 0.5 - cy) / r;
                    if (!(dx * dx + dy * dy < 1.0)) continue;
                    for (int bz = fromZ; bz <= toZ; bz++) {
                        double dz = (bz + 0.5 - cz) / r;
                        if (!(dx * dx + dy * dy + dz * dz < 1.0) || level.isOutsideBuildHeight(by)) continue;
                        int bit = bx - x + (by - y) * width + (bz - z) * width * height;
                        if (visited.get(bit)) continue;
                        visited.set(bit);
                        pos.set(bx, by, bz);
                        if (!level.ensureCanWrite(pos)) continue;
                        // In this stub, cells are read with the level's getBlockState and ore is
                        // written with setBlock and flag 2. Minecraft's OreFeature instead reads
                        // and writes the chunk sections directly through BulkSectionAccess, and it
                        // skips a cell whose section is missing.
                        BlockState state = level.getBlockState(pos);
                        for (OreConfiguration.TargetBlockState target : config.targetStates) {
                            if (canPlaceOre(state, level, random, config, target, pos)) {
                                level.setBlock(pos, target.state, 2);
                                placed++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return placed > 0;
    }

    private static boolean canPlaceOre(BlockState state, WorldGenLevel level, RandomSource random, OreConfiguration config,
            OreConfiguration.TargetBlockState target, BlockPos pos) {
        if (!target.target.test(state, random)) return false;
        float chance = config.discardChanceOnAirExposure;
        if (chance <= 0.0F || (chance < 1.0F && random.nextFloat() >= chance)) return true;
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).isAir()) return false;
        }
        return true;
    }
}
