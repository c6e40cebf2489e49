// Stand-in for Minecraft's RandomState: the seeded noises, randoms and noise-bound router of one generator.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class RandomState {
    private final PositionalRandomFactory random;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseInstances = new ConcurrentHashMap<>();
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final SurfaceSystem surfaceSystem;
    private final PositionalRandomFactory aquiferRandom;
    private final PositionalRandomFactory oreRandom;

    protected RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.random = settings.useLegacyRandomSource()
                ? new LegacyRandomSource(seed).forkPositional()
                : new XoroshiroRandomSource(seed).forkPositional();
        this.noises = noises;
        this.aquiferRandom = random.fromHashOf(Identifier.withDefaultNamespace("aquifer").toString()).forkPositional();
        this.oreRandom = random.fromHashOf(Identifier.withDefaultNamespace("ore").toString()).forkPositional();
        this.surfaceSystem = new SurfaceSystem(this, settings.defaultBlock(), settings.seaLevel(), random);
        // Binds every noise of the settings' router to this seed's instance of it.
        this.router = settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction function) {
                // Returns each function unchanged, unlike the game, whose visitor here also
                // reseeds blended terrain noise and end-island density from this seed.
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
                Holder<NormalNoise.NoiseParameters> data = noise.noiseData();
                // Binds noise by key alone; the game gives legacy-random settings special
                // temperature, vegetation and shift noises here instead.
                return new DensityFunction.NoiseHolder(data, getOrCreateNoise(data.unwrapKey().orElseThrow()));
            }
        });
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges(), settings.spawnTarget());
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises,
                                     long seed) {
        return new RandomState(settings, noises, seed);
    }

    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        return noiseInstances.computeIfAbsent(key, k ->
                NormalNoise.create(random.fromHashOf(k.identifier().toString()), noises.getOrThrow(k).value()));
    }

    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) {
        return random.fromHashOf(name.toString()).forkPositional();
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }

    public PositionalRandomFactory aquiferRandom() {
        return aquiferRandom;
    }

    public PositionalRandomFactory oreRandom() {
        return oreRandom;
    }
}
