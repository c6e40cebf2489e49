// Stand-in for Minecraft's BiomeManager: only the members this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        return com.google.common.hash.Hashing.sha256().hashLong(seed).asLong();
    }

    /** The biome at a block position: the noise biome of its quart cell (the stand-in leaves out the zoom jitter). */
    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
