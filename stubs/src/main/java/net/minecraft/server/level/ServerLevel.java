// Stand-in for Minecraft's ServerLevel: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

/** A server's level: its chunk cache (and through it the generator), structures, seed and biomes. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final long seed;
    private final BiomeManager biomeManager;
    private final AtomicLong subTickCount = new AtomicLong();
    private final net.minecraft.world.level.storage.ServerLevelData serverLevelData;
    private volatile BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, net.minecraft.world.level.storage.ServerLevelData serverLevelData, ResourceKey<Level> dimension, LevelStem levelStem, RandomState randomState,
            ChunkGeneratorStructureState generatorState, long seed, boolean isDebug) {
        super(dimension, server.registryAccess(), levelStem.type().value(), isDebug);
        this.server = server;
        this.serverLevelData = serverLevelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, levelStem.generator(), randomState, generatorState);
        this.structureManager = new StructureManager(this);
        this.biomeManager = new BiomeManager(this::getNoiseBiome, BiomeManager.obfuscateSeed(seed));
    }

    public MinecraftServer getServer() { return server; }

    public long getGameTime() { return serverLevelData.getGameTime(); }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * The angle is ignored and the position stays on this object; Minecraft's ServerLevel stores
     * both the position and the angle in its level data.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public StructureManager structureManager() { return structureManager; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public long getSeed() { return seed; }

    @Override
    public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }

    /** The full chunk; an error when it is not loaded. */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        // An unloaded chunk throws here, where Minecraft's chunk cache would load or generate the
        // chunk on the spot.
        return (net.minecraft.world.level.chunk.LevelChunk) chunkSource.getChunk(chunkX, chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return chunkSource.hasChunk(chunkX, chunkZ); }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntity(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return getChunk(pos).getBlockState(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Only the chunk changes: none of the neighbour updates, shape updates or client
        // notifications of Minecraft's Level.setBlock follow.
        return getChunk(pos).setBlockState(pos, state, flags) != null;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getChunk(pos).getFluidState(pos); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // An unloaded column throws here, while Minecraft's Level.getHeight gives the minimum
        // build height for it.
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
                .getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biomeManager.getBiome(pos); }

    /** The biome at quart coordinates: from the loaded chunk, else straight from the generator. */
    private Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int cx = SectionPos.blockToSectionCoord(QuartPos.toBlock(quartX)), cz = SectionPos.blockToSectionCoord(QuartPos.toBlock(quartZ));
        ChunkAccess chunk = chunkSource.getChunkNow(cx, cz);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, chunkSource.randomState().sampler());
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // The bare delay becomes the trigger tick; Minecraft's level adds the current game time to
        // it.
        getChunk(pos).getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), delay, TickPriority.NORMAL, nextSubTickCount()));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        getChunk(pos).getFluidTicks().schedule(new ScheduledTick<>(fluid, pos.immutable(), delay, TickPriority.NORMAL, nextSubTickCount()));
    }

    @Override
    public long nextSubTickCount() { return subTickCount.getAndIncrement(); }

    /** Points of interest are not kept by the stand-in, so there is nothing to update. */
    public void updatePOIOnBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Lets go of a chunk leaving the level; the stand-in level ticks no block entities, so nothing is held for it. */
    public void unload(net.minecraft.world.level.chunk.LevelChunk chunk) {
    }
}
