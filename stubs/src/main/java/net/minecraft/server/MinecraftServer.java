// Stand-in for Minecraft's MinecraftServer: only the members this project calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A running server: its registries, its levels by dimension, its tick count and its thread. */
public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final boolean singleplayer;
    private final Thread serverThread;
    final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private volatile boolean running = true;
    private int tickCount;

    /** A server whose thread is the one creating it. */
    public MinecraftServer(RegistryAccess registryAccess, boolean singleplayer) {
        this.registryAccess = registryAccess;
        this.singleplayer = singleplayer;
        this.serverThread = Thread.currentThread();
    }

    /** Adds a level, replacing any of the same dimension. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public RegistryAccess registryAccess() { return registryAccess; }

    public boolean isSingleplayer() { return singleplayer; }

    public boolean isRunning() { return running; }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Sets a new level's spawn: the column the climate sampler finds for it, or the origin in a debug world. */
    private static void setInitialSpawn(ServerLevel level, net.minecraft.world.level.storage.ServerLevelData levelData,
            boolean spawnBonusChest, boolean debug, net.minecraft.server.level.progress.LevelLoadListener levelLoadListener) {
        if (debug) {
            level.setDefaultSpawnPos(net.minecraft.core.BlockPos.ZERO, 0.0F);
            return;
        }
        // Here spawnBonusChest and levelLoadListener are ignored; Minecraft places a bonus chest
        // when asked and looks for a standable block.
        level.setDefaultSpawnPos(level.getChunkSource().randomState().sampler().findSpawnPosition(), 0.0F);
    }
}
