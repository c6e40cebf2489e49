/*
 * Generates chunks on an OpenCL device and checks that they match CPU generation for two seeds.
 * The test reads the mixin list from the NeoForge mixin config and runs Generate in MixinTestHost
 * under its own game directory. For each seed, Generate builds a server and posts the start event.
 * It sets the device into Gpu's private fields by reflection, builds a small overworld from seeded
 * noises and posts the level load event. Once Gpu reports the level ready, it compares three
 * chunks from the normal generator calls with copies made under GpuSteps.cpuOnly.
 */
package dev.milemex.generatoraccelerator2.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.chunkio.ChunkCopy;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;
import dev.milemex.generatoraccelerator2.gpu.runtime.ChunkCompare;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuRuntime;
import dev.milemex.generatoraccelerator2.gpu.runtime.SelfTest;
import dev.milemex.generatoraccelerator2.neoforge.GeneratorAcceleratorNeoForge;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

/**
 * GPU world generation as the program joins it, on this machine's OpenCL device (pocl). Gpu.init leaves pocl out,
 * as its one device is a CPU; the device is put in place here as init puts a GPU that passes the arithmetic
 * self-test. The mixins are those of the NeoForge config.
 */
class GpuWorldgenTest {

    @Test
    void chunksOfTwoSeedsComeFromTheDeviceAsTheCpuMakesThem() throws Exception {
        // pocl answers slower than the game's deadline; a late answer would send the chunk to the CPU
        System.setProperty("generatoraccelerator2.gpu.answerMs", "120000");
        // Every mixin the NeoForge config lists is applied, so generation passes through the same
        // hooks it would in the game.
        MixinTestHost.runInOwnGameDir(Generate.class, MixinTestHost.PLUGIN, mixins("generatoraccelerator2.neoforge.mixins.json"));
    }

    /** The mixins a config lists, by full class name. */
    private static String[] mixins(String config) throws Exception {
        // Reads the config with regular expressions rather than a JSON parser. The second pattern
        // captures everything between the brackets after "mixins" up to the first ']', and each
        // quoted string in it is prefixed with the package. For package "a.b" and mixins ["X",
        // "y.Z"] the result is a.b.X and a.b.y.Z.
        String json;
        try (InputStream in = GpuWorldgenTest.class.getClassLoader().getResourceAsStream(config)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String pkg = find(json, "\"package\"\\s*:\\s*\"([^\"]+)\"");
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(find(json, "\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]"));
        while (m.find()) out.add(pkg + "." + m.group(1));
        return out.toArray(String[]::new);
    }

    /**
     * Returns the first capture group of the first match, and fails the test with the pattern as
     * message when nothing matches.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    /** Runs in the host. */
    public static final class Generate implements Runnable {
        /**
         * One chunk at the origin and two away from it, one at far negative x. Each is made once
         * on the device and once on the CPU per seed, and two seeds give the six chunks the final
         * status expects.
         */
        private static final ChunkPos[] CHUNKS = {new ChunkPos(0, 0), new ChunkPos(3, -2), new ChunkPos(-41, 17)};

        @Override
        public void run() {
            try {
                // The mod entry point is built once, before either seed's server exists.
                new GeneratorAcceleratorNeoForge(BusBuilder.builder().build(),
                        new ModContainer(new ModInfo("generatoraccelerator2", "2.0.2")));
                for (long seed : new long[]{1L, 8675309L}) generate(seed);
            } catch (Exception e) {
                // run cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            // every chunk's noise and biomes came from the device
            List<String> status = Gpu.statusLines();
            // The counts accumulate over both seeds: 2 seeds × 3 chunks = 6, and 0 on CPU means no
            // chunk fell back from the device.
            assertTrue(status.stream().anyMatch(l -> l.startsWith(
                    "  chunks: noise 6 on GPU, 0 on CPU; biomes 6 on GPU, 0 on CPU; 0 GPU errors;")), String.join("\n", status));
        }

        /** A server with one level of this seed, loaded with the device in place; its chunks from the device and the CPU. */
        private static void generate(long seed) throws Exception {
            // The biome registry starts empty and overworld fills it. The RegistryAccess answers
            // only for the biome key and gives empty for any other registry.
            MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
            MinecraftServer server = new MinecraftServer(new RegistryAccess() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    return key.equals(Registries.BIOME) ? Optional.of((Registry<E>) biomes) : Optional.empty();
                }
            }, false);
            // place runs after the server start event and before the level load event, so the
            // device is already set when the load event starts preparing the level.
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            place();
            ServerLevel level = overworld(server, biomes, seed);
            server.addLevel(level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));

            // the level's program is built and proven against the CPU off the server thread
            long until = System.nanoTime() + 300_000_000_000L;
            while (Gpu.statusLines().stream().noneMatch(l -> l.startsWith("  minecraft:overworld: ") && !l.contains(": preparing ("))
                    && System.nanoTime() < until) {
                Thread.sleep(100);
            }
            List<String> status = Gpu.statusLines();
            // The level must have ended up on; any other outcome of preparation fails here with
            // every status line as the message.
            assertTrue(status.stream().anyMatch(l -> l.startsWith("  minecraft:overworld: on, ")), String.join("\n", status));
            NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
            RandomState random = level.getChunkSource().randomState();
            for (ChunkPos pos : CHUNKS) {
                // Two separate ProtoChunks at the same position over the same biome registry. In
                // each, biomes are created before the noise fill, and join waits for each step to
                // finish.
                ProtoChunk gpu = new ProtoChunk(pos, UpgradeData.EMPTY, level, ChunkCopy.factory(biomes), null);
                generator.createBiomes(random, Blender.empty(), level.structureManager(), gpu).join();
                generator.fillFromNoise(Blender.empty(), random, level.structureManager(), gpu).join();
                ProtoChunk cpu = new ProtoChunk(pos, UpgradeData.EMPTY, level, ChunkCopy.factory(biomes), null);
                // The same generator calls wrapped in cpuOnly give the reference chunk from the
                // CPU path.
                GpuSteps.cpuOnly(() -> generator.createBiomes(random, Blender.empty(), level.structureManager(), cpu)).join();
                GpuSteps.cpuOnly(() -> generator.fillFromNoise(Blender.empty(), random, level.structureManager(), cpu)).join();
                // ChunkCompare returns null on a match and otherwise a description of the first
                // difference; the biome check is given a predicate that is false for every index.
                assertNull(ChunkCompare.blocks(cpu, gpu), "seed " + seed + ", chunk " + pos);
                assertNull(ChunkCompare.biomes(cpu, gpu, i -> false), "seed " + seed + ", chunk " + pos);
            }
            // Posted after each seed, so the second seed begins with a fresh server and level.
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }

        /** What Gpu.init does with a GPU that passes the arithmetic self-test. */
        private static void place() throws Exception {
            // Loads the binding from gpu-lib under Gpu's data directory and takes the first device
            // with fp64; orElseThrow fails the test when there is none.
            ClLoader.Loaded loaded = ClLoader.load(Gpu.dataDir().resolve("gpu-lib"));
            ClDeviceInfo info = loaded.api().devices(true).stream().filter(ClDeviceInfo::hasFp64).findFirst().orElseThrow();
            GpuDevice device = GpuRuntime.open(loaded, info);
            // An empty string means the arithmetic self-test passed; anything else becomes the
            // assertion's reported difference.
            assertEquals("", SelfTest.arithmetic(device, Gpu.BUILD_OPTIONS));
            set("started", true);
            set("device", device);
            set("status", "ready: " + device.describe());
        }

        /**
         * Writes a static field of Gpu by name, bypassing access checks; the null target works
         * because the fields are static.
         */
        private static void set(String name, Object value) throws ReflectiveOperationException {
            Field f = Gpu.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }

        /**
         * The same worldgen/noise registry key names each noise both in its holder and in the
         * lookup given to RandomState.create, so the two sides meet.
         */
        private static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE =
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/noise"));

        /** A noise keyed as the game's noises are, so the level's random state seeds it. */
        private static DensityFunction.NoiseHolder noise(String name) {
            // The parameters come from PARAMETERS by name; a name missing there gives a holder
            // with null parameters.
            return new DensityFunction.NoiseHolder(new Holder.Reference<>(
                    ResourceKey.create(NOISE, Identifier.withDefaultNamespace(name)), PARAMETERS.get(name)));
        }

        /**
         * First octave and per-octave amplitudes for every noise the router uses. offset is not
         * read directly by the router; it drives the coordinate shift inside each shifted noise.
         */
        private static final Map<String, NormalNoise.NoiseParameters> PARAMETERS = Map.of(
                "offset", new NormalNoise.NoiseParameters(-3, List.of(1.0, 1.0, 1.0, 0.0)),
                "temperature", new NormalNoise.NoiseParameters(-10, List.of(1.5, 0.0, 1.0, 0.0, 0.0, 0.0)),
                "vegetation", new NormalNoise.NoiseParameters(-8, List.of(1.0, 1.0, 0.0, 0.0, 0.0, 0.0)),
                "continentalness", new NormalNoise.NoiseParameters(-9, List.of(1.0, 1.0, 2.0, 2.0, 2.0, 1.0, 1.0, 1.0, 1.0)),
                "erosion", new NormalNoise.NoiseParameters(-9, List.of(1.0, 1.0, 0.0, 1.0, 1.0)),
                "ridge", new NormalNoise.NoiseParameters(-7, List.of(1.0, 2.0, 1.0, 0.0, 0.0, 0.0)),
                "jagged", new NormalNoise.NoiseParameters(-5, List.of(1.0, 0.0, 0.5)));

        /**
         * Builds the climate-noise pattern. The x and z shifts come from the offset noise through
         * ShiftA and ShiftB, each cached per column in 2D, with no y shift. The xz scale is 0.25
         * and the y scale 0, and the whole result is flat-cached.
         */
        private static DensityFunction shifted(String name) {
            DensityFunction.NoiseHolder offset = noise("offset");
            return flat(new DensityFunctions.ShiftedNoise(flat(new DensityFunctions.Marker(DensityFunctions.Marker.Type.Cache2D,
                    new DensityFunctions.ShiftA(offset))), DensityFunctions.constant(0.0), flat(new DensityFunctions.Marker(
                    DensityFunctions.Marker.Type.Cache2D, new DensityFunctions.ShiftB(offset))), 0.25, 0.0, noise(name)));
        }

        /**
         * Marks f with FlatCache, which makes it be computed once per horizontal position.
         */
        private static DensityFunction flat(DensityFunction f) {
            return new DensityFunctions.Marker(DensityFunctions.Marker.Type.FlatCache, f);
        }

        private static DensityFunction add(DensityFunction a, DensityFunction b) {
            return DensityFunctions.add(a, b);
        }

        /**
         * Climate from shifted noises; the ground a gradient moved by a spline of the continents, a noise and the
         * blended noise, interpolated in cells; no aquifers.
         */
        private static ServerLevel overworld(MinecraftServer server, MappedRegistry<Biome> biomes, long seed) {
            DensityFunction zero = DensityFunctions.constant(0);
            DensityFunction continents = shifted("continentalness");
            DensityFunction erosion = shifted("erosion");
            // Spline of continentalness with knots at -0.5, 0 and 0.5, values -0.3, 0.05 and 0.4,
            // and slopes 0.1, 0 and -0.3. The same spline feeds both the ground density and the
            // router's depth field.
            DensityFunction spline = new DensityFunctions.Spline(new CubicSpline.Multipoint<>(
                    new DensityFunctions.Spline.Coordinate(Holder.direct(continents)), new float[]{-0.5f, 0.0f, 0.5f},
                    List.of(new CubicSpline.Constant<>(-0.3f), new CubicSpline.Constant<>(0.05f), new CubicSpline.Constant<>(0.4f)),
                    new float[]{0.1f, 0.0f, -0.3f}, -1.0f, 1.0f));
            // The ground is a gradient from 1 at y -64 to -1 at y 320, minus 0.34, plus the
            // spline, the jagged noise (xz 1, y 0.5) and blended noise seeded with 3. At y 128 the
            // gradient is 0, so with a spline value of 0.05 the sum is -0.29 before the noises.
            DensityFunction ground = add(add(DensityFunctions.yClampedGradient(-64, 320, 1, -1), DensityFunctions.constant(-0.34)),
                    add(spline, add(new DensityFunctions.Noise(noise("jagged"), 1.0, 0.5),
                            new BlendedNoise(RandomSource.create(3L), 0.25, 0.125, 80.0, 160.0, 8.0))));
            // Clamped to ±64 and marked Interpolated, so it is evaluated at cell corners and
            // interpolated between them.
            DensityFunction finalDensity = new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated,
                    new DensityFunctions.Clamp(ground, -64.0, 64.0));
            // Router fields in order are four zero fluid fields, then temperature, vegetation,
            // continentalness and erosion. Depth is a ±1.5 gradient plus the spline, followed by
            // ridges and a constant preliminary surface of 64. Last come the final density and
            // three zero vein fields.
            NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, shifted("temperature"), shifted("vegetation"), continents,
                    erosion, add(DensityFunctions.yClampedGradient(-64, 320, 1.5, -1.5), spline), shifted("ridge"),
                    DensityFunctions.constant(64), finalDensity, zero, zero, zero);
            // Terrain spans y -64 with height 384, and the size factors 1 and 2 give cells 4
            // blocks wide and 8 tall. Stone and water are the default blocks and sea level is 63.
            // The surface rule places grass where the stone-depth check on floors passes.
            NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                    Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router,
                    new SurfaceRules.TestRuleSource(new SurfaceRules.StoneDepthCheck(0, false, 0, CaveSurface.FLOOR),
                            new SurfaceRules.BlockRuleSource(Blocks.GRASS_BLOCK.defaultBlockState())), List.of(), 63,
                    false, false, false, false);
            List<Pair<Climate.ParameterPoint, Holder<Biome>>> points = new ArrayList<>();
            // Four biomes: plains and three test biomes. The ClimateSettings temperature falls by
            // 0.3 per index, from 0.8 down to -0.1.
            ResourceKey<?>[] keys = {Biomes.PLAINS, key("cold"), key("dry"), key("coast")};
            // Each row gives fixed temperature, humidity and continentalness targets. Erosion and
            // weirdness span -10000 to 10000 through any, and depth is pinned at 0.
            long[][] at = {{0, 0, 0}, {-4000, 0, 2000}, {3000, -2000, 1000}, {1000, 3000, -3000}};
            for (int i = 0; i < keys.length; i++) {
                @SuppressWarnings("unchecked")
                Holder<Biome> biome = biomes.register((ResourceKey<Biome>) keys[i],
                        new Biome(new Biome.ClimateSettings(true, 0.8f - 0.3f * i, Biome.TemperatureModifier.NONE, 0.4f)));
                Climate.Parameter any = new Climate.Parameter(-10000, 10000);
                points.add(Pair.of(new Climate.ParameterPoint(point(at[i][0]), point(at[i][1]), point(at[i][2]), any, point(0), any, 0L),
                        biome));
            }
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                    new MultiNoiseBiomeSource(new Climate.ParameterList<>(points)), Holder.direct(settings));
            // The lookup given to RandomState.create answers each noise key with the parameters
            // registered under the same key by noise().
            Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise.NoiseParameters> byKey = new java.util.HashMap<>();
            PARAMETERS.forEach((name, p) -> byKey.put(ResourceKey.create(NOISE, Identifier.withDefaultNamespace(name)), p));
            // The seed goes both into RandomState and into the level, so the two seeds give
            // different terrain and climate.
            return new ServerLevel(server, () -> 0L, Level.OVERWORLD,
                    new LevelStem(Holder.direct(new DimensionType(-64, 384)), generator),
                    RandomState.create(settings, key -> Optional.of(new Holder.Reference<>(key, byKey.get(key))), seed),
                    new ChunkGeneratorStructureState(List.of()), seed, false);
        }

        private static ResourceKey<Biome> key(String name) {
            return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("test", name));
        }

        /**
         * A parameter whose minimum and maximum are both v, that is, one exact climate target.
         */
        private static Climate.Parameter point(long v) {
            return new Climate.Parameter(v, v);
        }
    }
}
