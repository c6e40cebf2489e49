package dev.milemex.generatoraccelerator2.join;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Deciding that a player may load in, and reporting how long the spawn search took.
 */
public final class JoinWait {

    private JoinWait() {
    }

    private static final Logger LOGGER = Ga2Log.get("Join");

    /**
     * Vanilla's wait radius; caps the configured one.
     */
    public static final int VANILLA_RADIUS = 3;

    /**
     * The ticket that keeps the first spawn candidate's area loaded, see {@link JoinConfig#PREFETCH_SPAWN_AREA}.
     */
    public static final TicketType JOIN = new TicketType(600L, 2);

    /**
     * When the running spawn search started, or {@code 0} when none is running.
     */
    private static volatile long searchStart;

    /**
     * Duration of the last finished spawn search, {@code -1} before any.
     */
    private static volatile long searchNanos = -1L;

    /** The early join is logged once only. */
    private static volatile boolean logged;

    /**
     * The radius to wait for, in chunks: the configured one in single-player, on dedicated servers only when
     * the config opts in, and only while the {@code "join.spawnWait"} hook is allowed.
     *
     * @return {@code VANILLA_RADIUS} to wait as vanilla does; less to let the player in earlier.
     */
    public static int radius(MinecraftServer server) {
        if (server.isSingleplayer() || JoinConfig.dedicatedServers()) {
            if (HookTargets.allowed("join.spawnWait")) {
                return Math.min(VANILLA_RADIUS, JoinConfig.spawnAreaRadius());
            }
        }
        return VANILLA_RADIUS;
    }

    /**
     * Whether every chunk within {@code r} of {@code midPos} is loaded and complete.
     */
    public static boolean ready(ServerLevel level, ChunkPos midPos, int r) {
        ServerChunkCache source = level.getChunkSource();
        for (int x = -r; x <= r; ++x) {
            for (int z = -r; z <= r; ++z) {
                // getChunkNow yields null unless the chunk is loaded at full status, so one
                // missing chunk blocks entry.
                if (source.getChunkNow(midPos.x() + x, midPos.z() + z) == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Whether the player at {@code pos} may enter.
     *
     * @param spawnAreaLoaded vanilla already finished its own wait.
     */
    public static boolean playerAreaReady(ServerLevel level, Vec3 pos, boolean spawnAreaLoaded) {
        if (spawnAreaLoaded) {
            return true;
        }

        // When the config gives radius 3, this never lets the player in early; only vanilla's own
        // wait (spawnAreaLoaded) does.
        int r = radius(level.getServer());
        // Radius 0 checks only the player's own chunk; radius 2 checks 25 chunks around it.
        if (r >= VANILLA_RADIUS || !ready(level, ChunkPos.containing(BlockPos.containing(pos)), r)) {
            return false;
        }

        if (!logged) {
            // This flag is not atomic, so two threads that race here can both log; the line is
            // only informational.
            logged = true;
            int side = 2 * r + 1;
            LOGGER.info(
                "player joined once the {}x{} chunks around them were complete (vanilla 7x7) -> the rest keeps loading",
                side,
                side
            );
        }

        return true;
    }

    /**
     * The spawn search tests a candidate. Times the search and, when prefetching is on, pins the area
     * around the candidate.
     */
    public static void spawnCandidate(ServerLevel level, BlockPos candidate) {
        // Every candidate resets the start time, so the logged duration counts from the last
        // candidate tested.
        searchStart = System.nanoTime();
        if (JoinConfig.prefetchSpawnArea()) {
            // The ticket radius is at least 1, so radius 0 still pins the 3x3 area around the
            // candidate.
            int r = Math.max(1, radius(level.getServer()));
            level.getChunkSource().addTicketWithRadius(JOIN, ChunkPos.containing(candidate), r);
        }
    }

    /**
     * The spawn search ended; logs its duration if a search was timed.
     */
    public static void spawnFound() {
        if (searchStart != 0L) {
            searchNanos = System.nanoTime() - searchStart;
            // A reset to 0 makes a second spawnFound with no new candidate log nothing.
            searchStart = 0L;
            LOGGER.info(
                "spawn search {} ms{}",
                searchNanos / 1_000_000,
                JoinConfig.prefetchSpawnArea() ? ", spawn area generating since its first candidate" : ""
            );
        }
    }

}
