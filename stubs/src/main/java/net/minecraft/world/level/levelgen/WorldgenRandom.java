// Stand-in for Minecraft's WorldgenRandom: a legacy-style random over another source, with the feature seedings.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public RandomSource fork() {
        return randomSource.fork();
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        return randomSource.forkPositional();
    }

    @Override
    public int next(int bits) {
        return randomSource.nextInt() >>> 32 - bits;
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) {
            randomSource.setSeed(seed);
        }
    }

    public void setLargeFeatureSeed(long baseSeed, int chunkX, int chunkZ) {
        setSeed(baseSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ baseSeed);
    }

    public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) {
        setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + levelSeed + salt);
    }
}
