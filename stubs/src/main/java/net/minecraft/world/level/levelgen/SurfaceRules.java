// Stand-in for Minecraft's SurfaceRules: the rule and condition sources this project inspects, over a plain column context.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceRules {
    public static ConditionSource not(ConditionSource target) {
        return new NotConditionSource(target);
    }

    public static ConditionSource yBlockCheck(VerticalAnchor anchor, int surfaceDepthMultiplier) {
        return new YConditionSource(anchor, surfaceDepthMultiplier, false);
    }

    public interface Condition {
        boolean test();
    }

    public interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    public interface ConditionSource extends Function<Context, Condition> {
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
    }

    /** The column and block a rule is evaluated at. */
    public static final class Context {
        final SurfaceSystem system;
        final RandomState randomState;
        final ChunkAccess chunk;
        final NoiseChunk noiseChunk;
        final Function<BlockPos, Holder<Biome>> biomeGetter;
        final WorldGenerationContext context;
        int blockX;
        int blockY;
        int blockZ;
        int waterHeight;
        int stoneDepthAbove;
        int stoneDepthBelow;
        int surfaceDepth;
        long lastUpdateXZ = -9223372036854775807L;
        long lastUpdateY = -9223372036854775807L;
        Supplier<Holder<Biome>> biome;

        public Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk,
                       Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomes,
                       WorldGenerationContext context) {
            this.system = system;
            this.randomState = randomState;
            this.chunk = chunk;
            this.noiseChunk = noiseChunk;
            this.biomeGetter = biomeGetter;
            this.context = context;
        }

        public void updateXZ(int x, int z) {
            this.blockX = x;
            this.blockZ = z;
            this.surfaceDepth = system.getSurfaceDepth(x, z);
            this.lastUpdateXZ++;
        }

        public void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
            this.waterHeight = waterHeight;
            this.blockY = y;
            this.lastUpdateY++;
            this.biome = () -> biomeGetter.apply(new BlockPos(x, y, z));
        }

        Holder<Biome> biome() {
            return biome.get();
        }

        /** The lowest level a surface rule reaches in this column: the preliminary surface less 8, plus the surface depth. */
        int getMinSurfaceLevel() {
            return noiseChunk.preliminarySurfaceLevel(blockX, blockZ) + surfaceDepth - 8;
        }
    }

    public record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            List<SurfaceRule> rules = new ArrayList<>();
            for (RuleSource source : sequence) {
                rules.add(source.apply(context));
            }
            return (x, y, z) -> {
                for (SurfaceRule rule : rules) {
                    BlockState state = rule.tryApply(x, y, z);
                    if (state != null) {
                        return state;
                    }
                }
                return null;
            };
        }
    }

    public record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            Condition condition = ifTrue.apply(context);
            SurfaceRule rule = thenRun.apply(context);
            return (x, y, z) -> condition.test() ? rule.tryApply(x, y, z) : null;
        }
    }

    public record BlockRuleSource(BlockState resultState) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            return (x, y, z) -> resultState;
        }
    }

    public enum Bandlands implements RuleSource {
        INSTANCE;

        @Override
        public SurfaceRule apply(Context context) {
            return context.system::getBand;
        }
    }

    public record NotConditionSource(ConditionSource target) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            Condition condition = target.apply(context);
            return () -> !condition.test();
        }
    }

    public static final class BiomeConditionSource implements ConditionSource {
        final List<ResourceKey<Biome>> biomes;
        public final Predicate<ResourceKey<Biome>> biomeNameTest;

        public BiomeConditionSource(List<ResourceKey<Biome>> biomes) {
            this.biomes = biomes;
            this.biomeNameTest = Set.copyOf(biomes)::contains;
        }

        @Override
        public Condition apply(Context context) {
            return () -> context.biome().is(biomeNameTest);
        }
    }

    public record NoiseThresholdConditionSource(ResourceKey<NormalNoise.NoiseParameters> noise, double minThreshold,
                                                double maxThreshold) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            NormalNoise sampler = context.randomState.getOrCreateNoise(noise);
            return () -> {
                double value = sampler.getValue(context.blockX, 0.0, context.blockZ);
                return value >= minThreshold && value <= maxThreshold;
            };
        }
    }

    public record VerticalGradientConditionSource(Identifier randomName, VerticalAnchor trueAtAndBelow,
                                                  VerticalAnchor falseAtAndAbove) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            int trueY = trueAtAndBelow.resolveY(context.context);
            int falseY = falseAtAndAbove.resolveY(context.context);
            PositionalRandomFactory random = context.randomState.getOrCreateRandomFactory(randomName);
            return () -> {
                int y = context.blockY;
                if (y <= trueY) {
                    return true;
                }
                if (y >= falseY) {
                    return false;
                }
                double chance = 1.0 - (double) (y - trueY) / (falseY - trueY);
                return random.at(context.blockX, y, context.blockZ).nextFloat() < chance;
            };
        }
    }

    public record YConditionSource(VerticalAnchor anchor, int surfaceDepthMultiplier, boolean addStoneDepth)
            implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            return () -> context.blockY + (addStoneDepth ? context.stoneDepthAbove : 0)
                    >= anchor.resolveY(context.context) + context.surfaceDepth * surfaceDepthMultiplier;
        }
    }

    public record WaterConditionSource(int offset, int surfaceDepthMultiplier, boolean addStoneDepth)
            implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            return () -> context.waterHeight == Integer.MIN_VALUE
                    || context.blockY + (addStoneDepth ? context.stoneDepthAbove : 0)
                    >= context.waterHeight + offset + context.surfaceDepth * surfaceDepthMultiplier;
        }
    }

    /** The stand-in context has no secondary surface noise, so the secondary depth range adds nothing. */
    public record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange, CaveSurface surfaceType)
            implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            boolean ceiling = surfaceType == CaveSurface.CEILING;
            return () -> {
                int depth = ceiling ? context.stoneDepthBelow : context.stoneDepthAbove;
                // The game also adds a term mapped from the secondary surface noise into 0 to
                // secondaryDepthRange. Without it, offset 0 and no surface depth give a limit of
                // 1, so a depth passes only up to 1.
                int limit = 1 + offset + (addSurfaceDepth ? context.surfaceDepth : 0);
                return depth <= limit;
            };
        }
    }

    public enum Hole implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            return () -> context.surfaceDepth <= 0;
        }
    }

    public enum Steep implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            Heightmap surface = context.chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            return () -> {
                int x = context.blockX & 15;
                int z = context.blockZ & 15;
                int north = surface.getFirstAvailable(x, Math.max(z - 1, 0));
                int south = surface.getFirstAvailable(x, Math.min(z + 1, 15));
                if (south >= north + 4) {
                    return true;
                }
                int west = surface.getFirstAvailable(Math.max(x - 1, 0), z);
                int east = surface.getFirstAvailable(Math.min(x + 1, 15), z);
                return west >= east + 4;
            };
        }
    }

    public enum Temperature implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            return () -> context.biome().value().coldEnoughToSnow(
                    new BlockPos(context.blockX, context.blockY, context.blockZ), context.system.getSeaLevel());
        }
    }

    /** At or above the column's preliminary surface level (the stand-in reads the column itself, not its cell corners). */
    public enum AbovePreliminarySurface implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            // The game tests blockY against the minimum surface level, which is the preliminary
            // surface plus surface depth less 8. This stub compares with the bare preliminary
            // level, so with surface depth 3 its threshold sits 5 blocks higher.
            return () -> context.blockY >= context.noiseChunk.preliminarySurfaceLevel(context.blockX, context.blockZ);
        }
    }
}
