// Stand-in for Minecraft's CarvingContext: only the members this project calls.
package net.minecraft.world.level.levelgen.carver;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class CarvingContext extends WorldGenerationContext {
    private final RegistryAccess registryAccess;
    private final NoiseChunk noiseChunk;
    private final RandomState randomState;
    private final SurfaceRules.RuleSource surfaceRule;

    public CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess, LevelHeightAccessor level,
                          NoiseChunk noiseChunk, RandomState randomState, SurfaceRules.RuleSource surfaceRule) {
        super(generator, level);
        this.registryAccess = registryAccess;
        this.noiseChunk = noiseChunk;
        this.randomState = randomState;
        this.surfaceRule = surfaceRule;
    }

    public RandomState randomState() {
        return randomState;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The surface rule's block for a carved-open cell's floor at pos, if the rule gives one. */
    public Optional<BlockState> topMaterial(Function<BlockPos, Holder<Biome>> biomeGetter, ChunkAccess chunk, BlockPos pos,
                                            boolean underFluid) {
        SurfaceRules.Context context = new SurfaceRules.Context(randomState.surfaceSystem(), randomState, chunk, noiseChunk,
                biomeGetter, registryAccess.lookupOrThrow(Registries.BIOME), this);
        context.updateXZ(pos.getX(), pos.getZ());
        context.updateY(1, 1, underFluid ? pos.getY() + 1 : Integer.MIN_VALUE, pos.getX(), pos.getY(), pos.getZ());
        return Optional.ofNullable(surfaceRule.apply(context).tryApply(pos.getX(), pos.getY(), pos.getZ()));
    }
}
