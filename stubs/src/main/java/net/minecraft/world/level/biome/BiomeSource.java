// Stand-in for Minecraft's BiomeSource: only the members this project calls.
package net.minecraft.world.level.biome;

import com.google.common.base.Suppliers;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    /**
     * Gives a mutable set; the game's memoized possibleBiomes set is immutable.
     */
    private final Supplier<Set<Holder<Biome>>> possibleBiomes = Suppliers.memoize(() -> new LinkedHashSet<>(collectPossibleBiomes().toList()));

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        return possibleBiomes.get();
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
