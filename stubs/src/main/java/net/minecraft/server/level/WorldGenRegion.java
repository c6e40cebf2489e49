// Stand-in for Minecraft's WorldGenRegion: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

/**
 * The chunks around a chunk being generated, as a level: a neighbour at chessboard distance d is
 * readable when it has reached the step's dependency status for d; writes are allowed within the
 * step's write radius.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;
    private final ServerLevel level;
    private final long seed;
    private final ChunkStep generatingStep;
    private final RandomSource random;
    private final BiomeManager biomeManager;
    private final AtomicLong subTickCount = new AtomicLong();
    private final DimensionType dimensionType;
    /** What the step is generating now, named in the errors of writes out of reach. */
    @Nullable private Supplier<String> currentlyGenerating;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep, ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
        this.seed = level.getSeed();
        // Seeded from the world seed alone, so each region draws the same sequence; Minecraft's
        // region derives its random from the random state and the center chunk's position.
        this.random = RandomSource.create(seed);
        this.biomeManager = new BiomeManager(this::getNoiseBiome, BiomeManager.obfuscateSeed(seed));
        this.dimensionType = level.dimensionType();
    }

    public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) { this.currentlyGenerating = currentlyGenerating; }

    public ChunkPos getCenter() { return center.getPos(); }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) { return getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, true); }

    /** The neighbour, when it is within reach and has the status; null (or an error when nonnull) otherwise. */
    @Nullable
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean nonnull) {
        ChunkPos c = center.getPos();
        int distance = Math.max(Math.abs(chunkX - c.x()), Math.abs(chunkZ - c.z()));
        if (distance < generatingStep.directDependencies().size()) {
            ChunkStatus reached = generatingStep.directDependencies().get(distance);
            if (status.isOrBefore(reached)) {
                ChunkAccess chunk = cache.get(chunkX, chunkZ).getChunkIfPresentUnchecked(reached);
                if (chunk != null) return chunk;
            }
        }
        if (!nonnull) return null;
        throw new IllegalStateException("Requested chunk unavailable during world generation: " + new ChunkPos(chunkX, chunkZ)
                + " (" + status + ") around " + c);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        ChunkPos c = center.getPos();
        return Math.max(Math.abs(chunkX - c.x()), Math.abs(chunkZ - c.z())) < generatingStep.directDependencies().size();
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        ChunkPos c = center.getPos();
        int dx = Math.abs(c.x() - SectionPos.blockToSectionCoord(pos.getX()));
        int dz = Math.abs(c.z() - SectionPos.blockToSectionCoord(pos.getZ()));
        // A write out of reach just gives false here; Minecraft's region also logs an error that
        // names currentlyGenerating.
        return dx <= generatingStep.blockStateWriteRadius() && dz <= generatingStep.blockStateWriteRadius()
                && !(center.isUpgrading() && center.getHeightAccessorForGeneration().isOutsideBuildHeight(pos.getY()));
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntity(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return getChunk(pos).getBlockState(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!ensureCanWrite(pos)) return false;
        // Unlike Minecraft's region, no block entity is created or removed for the new state, and
        // the level's points of interest are not told of the change.
        getChunk(pos).setBlockState(pos, state, flags);
        // a block placed without a known shape is marked for post-processing where its state says
        BlockPos post = (flags & Block.UPDATE_KNOWN_SHAPE) == 0 ? state.getPostProcessPos(this, pos) : null;
        if (post != null) getChunk(post).markPosForPostprocessing(post);
        return true;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getChunk(pos).getFluidState(pos); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
                .getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biomeManager.getBiome(pos); }

    private Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getChunk(SectionPos.blockToSectionCoord(QuartPos.toBlock(quartX)), SectionPos.blockToSectionCoord(QuartPos.toBlock(quartZ)),
                ChunkStatus.BIOMES, true).getNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public ServerLevel getLevel() { return level; }

    @Override
    public long getSeed() { return seed; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public int getSeaLevel() { return level.getSeaLevel(); }

    @Override
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    @Override
    public int getMinY() { return level.getMinY(); }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // The bare delay becomes the trigger tick; Minecraft's region adds the level's game time
        // to it.
        getChunk(pos).getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), delay, TickPriority.NORMAL, nextSubTickCount()));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        getChunk(pos).getFluidTicks().schedule(new ScheduledTick<>(fluid, pos.immutable(), delay, TickPriority.NORMAL, nextSubTickCount()));
    }

    @Override
    public long nextSubTickCount() { return subTickCount.getAndIncrement(); }
}
