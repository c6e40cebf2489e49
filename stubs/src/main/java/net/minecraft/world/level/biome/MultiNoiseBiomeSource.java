// Stand-in for Minecraft's MultiNoiseBiomeSource: biomes looked up from a climate parameter list.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    /**
     * Public here; the game's constructor is private, and callers build the source through
     * createFromList or createFromPreset.
     */
    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    private Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters().values().stream().map(Pair::getSecond);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(x, y, z));
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        return parameters().findValue(target);
    }
}
