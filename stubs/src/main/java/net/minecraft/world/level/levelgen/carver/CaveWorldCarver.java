// Stand-in for Minecraft's CaveWorldCarver: rooms and wandering tunnels from a start chunk.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    /** Up to 14 attempts from random points of the start chunk, each an optional room and one to four tunnels. */
    @Override
    public boolean carve(CarvingContext context, CaveCarverConfiguration config, ChunkAccess chunk,
                         Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random, Aquifer aquifer,
                         ChunkPos chunkPos, CarvingMask mask) {
        int range = SectionPos.sectionToBlockCoord(4 * 2 - 1);
        int attempts = random.nextInt(random.nextInt(random.nextInt(getCaveBound()) + 1) + 1);
        for (int attempt = 0; attempt < attempts; attempt++) {
            double x = chunkPos.getBlockX(random.nextInt(16));
            double y = config.y.sample(random, context);
            double z = chunkPos.getBlockZ(random.nextInt(16));
            double horizontalScale = config.horizontalRadiusMultiplier.sample(random);
            double verticalScale = config.verticalRadiusMultiplier.sample(random);
            double floor = config.floorLevel.sample(random);
            CarveSkipChecker skip = (c, rx, ry, rz, by) -> ry <= floor || rx * rx + ry * ry + rz * rz >= 1.0;
            int tunnels = 1;
            if (random.nextInt(4) == 0) {
                double yScale = config.yScale.sample(random);
                float radius = 1.0F + random.nextFloat() * 6.0F;
                double horizontal = 1.5 + Mth.sin((float) (Math.PI / 2)) * radius;
                carveEllipsoid(context, config, chunk, biomeGetter, aquifer, x + 1.0, y, z, horizontal, horizontal * yScale,
                        mask, skip);
                tunnels += random.nextInt(4);
            }
            for (int t = 0; t < tunnels; t++) {
                float yaw = random.nextFloat() * ((float) Math.PI * 2F);
                float pitch = (random.nextFloat() - 0.5F) / 4.0F;
                float thickness = getThickness(random);
                int steps = range - random.nextInt(range / 4);
                createTunnel(context, config, chunk, biomeGetter, random.nextLong(), aquifer, x, y, z, horizontalScale,
                        verticalScale, thickness, yaw, pitch, 0, steps, getYScale(), mask, skip);
            }
        }
        return true;
    }

    protected int getCaveBound() {
        return 15;
    }

    protected float getThickness(RandomSource random) {
        float thickness = random.nextFloat() * 2.0F + random.nextFloat();
        if (random.nextInt(10) == 0) thickness *= random.nextFloat() * random.nextFloat() * 3.0F + 1.0F;
        return thickness;
    }

    protected double getYScale() {
        return 1.0;
    }

    /** A wandering tunnel of ellipsoids, which splits in two once when thick enough. */
    protected void createTunnel(CarvingContext context, CaveCarverConfiguration config, ChunkAccess chunk,
                                Function<BlockPos, Holder<Biome>> biomeGetter, long seed, Aquifer aquifer, double x,
                                double y, double z, double horizontalScale, double verticalScale, float thickness,
                                float yaw, float pitch, int branchIndex, int branchCount, double yScale, CarvingMask mask,
                                CarveSkipChecker skip) {
        RandomSource random = RandomSource.create(seed);
        int split = random.nextInt(branchCount / 2) + branchCount / 4;
        boolean steep = random.nextInt(6) == 0;
        float yawChange = 0.0F;
        float pitchChange = 0.0F;
        for (int step = branchIndex; step < branchCount; step++) {
            double horizontal = 1.5 + Mth.sin((float) Math.PI * step / branchCount) * thickness;
            double vertical = horizontal * yScale;
            float cosPitch = Mth.cos(pitch);
            x += Mth.cos(yaw) * cosPitch;
            y += Mth.sin(pitch);
            z += Mth.sin(yaw) * cosPitch;
            pitch *= steep ? 0.92F : 0.7F;
            pitch += pitchChange * 0.1F;
            yaw += yawChange * 0.1F;
            pitchChange *= 0.9F;
            yawChange *= 0.75F;
            pitchChange += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 2.0F;
            yawChange += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 4.0F;
            if (step == split && thickness > 1.0F) {
                createTunnel(context, config, chunk, biomeGetter, random.nextLong(), aquifer, x, y, z, horizontalScale,
                        verticalScale, random.nextFloat() * 0.5F + 0.5F, yaw - (float) (Math.PI / 2), pitch / 3.0F, step,
                        branchCount, 1.0, mask, skip);
                createTunnel(context, config, chunk, biomeGetter, random.nextLong(), aquifer, x, y, z, horizontalScale,
                        verticalScale, random.nextFloat() * 0.5F + 0.5F, yaw + (float) (Math.PI / 2), pitch / 3.0F, step,
                        branchCount, 1.0, mask, skip);
                return;
            }
            if (random.nextInt(4) != 0) {
                if (!canReach(chunk.getPos(), x, z, step, branchCount, thickness)) return;
                carveEllipsoid(context, config, chunk, biomeGetter, aquifer, x, y, z, horizontal * horizontalScale,
                        vertical * verticalScale, mask, skip);
            }
        }
    }
}
