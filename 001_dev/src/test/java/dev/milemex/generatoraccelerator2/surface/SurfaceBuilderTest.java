/*
 * Builds a chunk's surface twice and requires the two results to match block for block. One copy
 * goes through SurfaceSystem.buildSurface with the mixins applied, and CHUNKS_FAST rising by one
 * shows the compiled program built it. The other runs inside SurfaceHooks.runVanilla.
 * MixinTestHost loads SameBlocks with the plugin and the listed mixins applied, so the outer class
 * names them only by string. The rules, terrain and noise settings are built here by hand, with a
 * fixed seed, so both runs see the same input.
 */
package dev.milemex.generatoraccelerator2.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.junit.jupiter.api.Test;

/**
 * The surface step as the game runs it with GA2's mixins: SurfaceSystemMixin hands buildSurface to
 * {@link SurfaceBuilder}, which runs the rules as a compiled program; the stand-in's own rule walk, run on a
 * second copy of the chunk, says which blocks the rules place.
 */
class SurfaceBuilderTest {

    /**
     * Package prefix for the mixin and accessor class names handed to the host.
     */
    private static final String M = "dev.milemex.generatoraccelerator2.mixin.surface.";

    @Test
    void theCompiledRulesPlaceTheBlocksTheRuleWalkPlaces() throws Exception {
        // The plugin's class name comes first, then the surface mixin and the accessors it uses.
        MixinTestHost.run(SameBlocks.class, "dev.milemex.generatoraccelerator2.compat.Ga2MixinPlugin",
                M + "SurfaceSystemAccessor", M + "SurfaceSystemMixin", M + "BiomeManagerAccessor",
                M + "XoroshiroFactoryAccessor", M + "LegacyFactoryAccessor");
    }

    /** Loaded in the host: SurfaceSystem carries the mixin, the accessors work. */
    public static final class SameBlocks implements Runnable {
        /**
         * Sea level for both the water in terrain() and the generator settings.
         */
        private static final int SEA = 63;
        /**
         * Registered beside plains so the biome condition has a second key to test against.
         */
        private static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:desert"));

        private static BlockState block(net.minecraft.world.level.block.Block b) {
            return b.defaultBlockState();
        }

        /** Rules of the overworld's kinds: gradients, depths over floors and under ceilings, water, noise, biome, height. */
        private static SurfaceRules.RuleSource rules(ResourceKey<NormalNoise.NoiseParameters> patches) {
            // Each check tests stone depth from above (FLOOR) or from below (CEILING); underFloor
            // also adds the surface depth, so it reaches further down than floor.
            SurfaceRules.ConditionSource floor = new SurfaceRules.StoneDepthCheck(0, false, 0, CaveSurface.FLOOR);
            SurfaceRules.ConditionSource underFloor = new SurfaceRules.StoneDepthCheck(0, true, 0, CaveSurface.FLOOR);
            SurfaceRules.ConditionSource ceiling = new SurfaceRules.StoneDepthCheck(0, false, 0, CaveSurface.CEILING);
            // A sequence applies its first rule that gives a block, so the order matters: the
            // bedrock gradient comes before every other rule.
            return new SurfaceRules.SequenceRuleSource(List.of(
                    new SurfaceRules.TestRuleSource(new SurfaceRules.VerticalGradientConditionSource(
                            Identifier.parse("minecraft:bedrock_floor"), VerticalAnchor.absolute(-64), VerticalAnchor.absolute(-59)),
                            new SurfaceRules.BlockRuleSource(block(Blocks.BEDROCK))),
                    new SurfaceRules.TestRuleSource(new SurfaceRules.BiomeConditionSource(List.of(DESERT)),
                            new SurfaceRules.BlockRuleSource(block(Blocks.SNOW))),
                    new SurfaceRules.TestRuleSource(floor, new SurfaceRules.SequenceRuleSource(List.of(
                            new SurfaceRules.TestRuleSource(new SurfaceRules.WaterConditionSource(-1, 0, false),
                                    new SurfaceRules.SequenceRuleSource(List.of(
                                            new SurfaceRules.TestRuleSource(
                                                    new SurfaceRules.NoiseThresholdConditionSource(patches, -0.15, 0.15),
                                                    new SurfaceRules.BlockRuleSource(block(Blocks.MYCELIUM))),
                                            new SurfaceRules.BlockRuleSource(block(Blocks.GRASS_BLOCK))))),
                            new SurfaceRules.BlockRuleSource(block(Blocks.MOSSY_COBBLESTONE))))),
                    new SurfaceRules.TestRuleSource(new SurfaceRules.WaterConditionSource(-6, -1, true),
                            new SurfaceRules.TestRuleSource(underFloor, new SurfaceRules.BlockRuleSource(block(Blocks.DIRT)))),
                    new SurfaceRules.TestRuleSource(ceiling, new SurfaceRules.BlockRuleSource(block(Blocks.GRANITE))),
                    new SurfaceRules.TestRuleSource(SurfaceRules.not(SurfaceRules.yBlockCheck(VerticalAnchor.absolute(0), 0)),
                            new SurfaceRules.BlockRuleSource(block(Blocks.TUFF)))));
        }

        /** Stone up to a height that wanders about the sea level, water above it up to the sea, and a cave. */
        private static ProtoChunk terrain(MappedRegistry<Biome> biomes) {
            // Chunk (3,-2) covers x 48..63 and z -32..-17, the ranges the loops fill, with a
            // height from -64 over 384 blocks.
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(3, -2), UpgradeData.EMPTY, LevelHeightAccessor.create(-64, 384), biomes, null);
            // The status a chunk has in the game when the surface step runs.
            chunk.setPersistedStatus(ChunkStatus.NOISE);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = 48; x < 64; x++) {
                for (int z = -32; z < -16; z++) {
                    // Column heights range from 56 to 68 around the sea level; at x 48, z -32: 144
                    // - 160 = -16, floorMod 13 gives 10, so 66.
                    int height = 56 + Math.floorMod(x * 3 + z * 5, 13);
                    // Fills up to whichever is higher, so columns below sea level get water above
                    // their stone.
                    for (int y = -64; y <= Math.max(height, SEA); y++) {
                        // Air from y 20 to 24..27 in two of every three columns, giving cave
                        // floors and ceilings for the depth checks.
                        boolean cave = y >= 20 && y <= 24 + Math.floorMod(x + z, 4) && Math.floorMod(x - z, 3) != 0;
                        BlockState state = y > height ? block(Blocks.WATER) : cave ? block(Blocks.AIR) : block(Blocks.STONE);
                        chunk.setBlockState(pos.set(x, y, z), state, 0);
                    }
                }
            }
            return chunk;
        }

        /**
         * The preliminary surface level slopes across the chunk: at x 48, z -32 it is 60.5 + 2.4 +
         * 0.96 = 63.86.
         */
        private static final DensityFunction PRELIMINARY = new DensityFunction.SimpleFunction() {
            @Override public double compute(FunctionContext c) { return 60.5 + 0.05 * c.blockX() - 0.03 * c.blockZ(); }
            @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
            @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
            @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException(); }
        };

        @Override
        public void run() {
            MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
            Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome(null));
            biomes.register(DESERT, new Biome(null));
            DensityFunction zero = DensityFunctions.constant(0.0);
            // Noise settings match the chunk's height, sea level is 63, and PRELIMINARY sits in
            // the router's preliminary surface slot.
            NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), block(Blocks.STONE),
                    block(Blocks.WATER), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, PRELIMINARY,
                    zero, zero, zero, zero), null, List.of(), SEA, false, true, false, false);
            // Every noise key gets the same parameters, and the fixed seed makes both runs see the
            // same noise.
            RandomState random = RandomState.create(settings,
                    key -> Optional.of(new Holder.Reference<>(key, new NormalNoise.NoiseParameters(-7, List.of(1.0, 1.0)))), 8675309L);
            ResourceKey<NormalNoise.NoiseParameters> patches = ResourceKey.create(
                    ResourceKey.createRegistryKey(Identifier.parse("minecraft:worldgen/noise")), Identifier.parse("minecraft:patches"));
            SurfaceRules.RuleSource rules = rules(patches);
            // Biome lookups through this manager always give plains.
            BiomeManager biomeManager = new BiomeManager((qx, qy, qz) -> plains, 99L);
            SurfaceSystem system = random.surfaceSystem();

            // Two chunks from the same terrain: fast takes the compiled program, walked the rule
            // walk.
            ProtoChunk fast = terrain(biomes);
            ProtoChunk walked = terrain(biomes);
            // Built from fast and reused for walked, which has the same height.
            WorldGenerationContext context = new WorldGenerationContext(null, fast);
            // Made from fast and reused for the second run, whose chunk has the same position and
            // terrain.
            NoiseChunk noise = NoiseChunk.forChunk(fast, random, Beardifier.EMPTY, settings, (x, y, z) -> null, Blender.empty());
            // The counter is static, so only its change is checked.
            long before = SurfaceHooks.CHUNKS_FAST.sum();
            system.buildSurface(random, biomeManager, biomes, false, context, fast, noise, rules);
            assertEquals(before + 1, SurfaceHooks.CHUNKS_FAST.sum(), "the compiled program built the chunk");
            // Run inside runVanilla, the same call takes the game's rule walk on the second chunk.
            SurfaceHooks.runVanilla(() -> system.buildSurface(random, biomeManager, biomes, false, context, walked, noise, rules));

            int placed = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = 48; x < 64; x++) {
                for (int z = -32; z < -16; z++) {
                    // Every y in the chunk's height, -64 to 319.
                    for (int y = -64; y < 320; y++) {
                        BlockState expected = walked.getBlockState(pos.set(x, y, z));
                        assertEquals(expected, fast.getBlockState(pos), x + "," + y + "," + z);
                        // Counts blocks the rules placed: anything other than the stone, water and
                        // air that terrain() lays down.
                        if (expected != block(Blocks.STONE) && expected != block(Blocks.WATER) && !expected.isAir()) placed++;
                    }
                }
            }
            // grass, mycelium, dirt, granite, tuff and bedrock all came out somewhere
            assertTrue(placed > 256 * 70, "placed " + placed);
        }
    }
}
