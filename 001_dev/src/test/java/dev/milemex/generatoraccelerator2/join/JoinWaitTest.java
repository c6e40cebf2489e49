package dev.milemex.generatoraccelerator2.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import dev.milemex.generatoraccelerator2.mixin.chunkload.ChunkMapUpdatingInvoker;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The radius PrepareSpawnJoinMixin waits for through JoinWait.playerAreaReady, from join.toml. */
class JoinWaitTest {
    static {
        // The loaded mods of the stand-in loader, shared by the tests of this run (see ViewMixinPluginTest).
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    @BeforeAll
    static void gameDir() throws Exception {
        // An existing game dir is kept, so tests sharing this run read their config from one
        // place.
        if (System.getProperty("ga2.gameDir") == null) {
            System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-join").toString());
        }
        // Records that nothing else hooks join.spawnWait.
        HookTargets.record("join.spawnWait", List.of());
    }

    private static void config(int radius, boolean dedicated) throws Exception {
        Path file = Platform.configDir().resolve(ConfigFiles.name("join"));
        Files.createDirectories(file.getParent());
        // written whole, so the config watcher started by an earlier load never reads it half-written
        Path written = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), "[join]\nspawnAreaRadius = " + radius + "\ndedicatedServers = " + dedicated + "\n");
        // REPLACE_EXISTING is needed because earlier calls left the file. The temp file sits in
        // the same directory, so the atomic move stays within one file system.
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Registering reads the file just written; each call switches the config the next
        // assertions see.
        ConfigManager.register(JoinConfig.SPEC, ConfigFiles.name("join"));
    }

    @Test
    void singlePlayerWaitsForTheConfiguredAreaDedicatedServersOnlyWhenOptedIn() throws Exception {
        MinecraftServer singleplayer = new MinecraftServer(null, true);
        MinecraftServer dedicated = new MinecraftServer(null, false);

        config(1, false);
        assertEquals(1, JoinWait.radius(singleplayer));
        // A dedicated server that has not opted in gets vanilla's radius, whatever the file says.
        assertEquals(JoinWait.VANILLA_RADIUS, JoinWait.radius(dedicated));

        config(0, true);
        assertEquals(0, JoinWait.radius(singleplayer));
        assertEquals(0, JoinWait.radius(dedicated));
        // a radius above vanilla's is capped (out of range in the file: its default 1 is used)
        config(7, true);
        assertEquals(1, JoinWait.radius(singleplayer));
        // Puts back radius 1 and no dedicated opt-in for the tests that follow.
        config(1, false);
    }

    /** The chunk map with the holders the game's scheduling would have made, and the invoker Mixin adds to it. */
    static final class Holders extends ChunkMap implements ChunkMapUpdatingInvoker {
        final Long2ObjectOpenHashMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();
        /**
         * Every constructor argument is null; only the two lookups overridden here are used.
         */
        Holders() { super(null, null, null, null, null, null); }
        @Override protected ChunkHolder getVisibleChunkIfPresent(long pos) { return holders.get(pos); }
        @Override protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return holders.get(pos); }
        @Override public ChunkHolder ga2$updatingChunk(long pos) { return getUpdatingChunkIfPresent(pos); }
        @Override public ChunkHolder ga2$visibleChunk(long pos) { return getVisibleChunkIfPresent(pos); }
    }

    /** A holder whose chunk is fully loaded. */
    static final class Full extends ChunkHolder {
        Full(LevelChunk chunk) {
            super(chunk.getPos(), 33);
            // Completing the FULL future makes the holder hand out the given chunk as fully
            // loaded.
            completeFuture(ChunkStatus.FULL, chunk);
        }
    }

    /** An empty section; biomes play no part here. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LevelChunkSection section() {
        var states = net.minecraft.world.level.chunk.Strategy.createForBlockStates(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY);
        var air = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return new LevelChunkSection(new net.minecraft.world.level.chunk.PalettedContainer<>(air, states),
                (net.minecraft.world.level.chunk.PalettedContainer) new net.minecraft.world.level.chunk.PalettedContainer<>(air, states));
    }

    /** A level 16 blocks high whose full chunks are the ones in the 5x5 square around chunk 0, 0, less chunk 1, 1. */
    private static ServerLevel level(MinecraftServer server) throws Exception {
        ServerLevel level = new ServerLevel(server, null, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(0, 16)), null), null, null, 0L, false);
        Holders map = new Holders();
        // Swapped in by reflection so the level's chunk source finds its holders through Holders.
        Field chunkMap = ServerChunkCache.class.getDeclaredField("chunkMap");
        chunkMap.setAccessible(true);
        chunkMap.set(level.getChunkSource(), map);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Chunk 1, 1 gets no holder, leaving one gap in the square.
                if (x == 1 && z == 1) continue;
                ProtoChunk proto = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY,
                        new LevelChunkSection[] {section()}, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), level, null, null);
                // Keyed by ChunkPos.pack, the same long the map's lookups take.
                map.holders.put(ChunkPos.pack(x, z), new Full(new LevelChunk(level, proto, null)));
            }
        }
        return level;
    }

    @Test
    void thePlayerEntersOnceTheConfiguredAreaAroundThemIsComplete() throws Exception {
        config(1, false);
        ServerLevel level = level(new MinecraftServer(null, true));
        // chunk -1, -1: its 3x3 square is complete although vanilla's 7x7 is not
        assertTrue(JoinWait.playerAreaReady(level, new Vec3(-10, 64, -10), false));
        // chunk 0, 0: chunk 1, 1 of its square is missing, so the answer stays vanilla's
        assertFalse(JoinWait.playerAreaReady(level, new Vec3(8, 64, 8), false));
        // The last argument stands in for vanilla's answer; with it true, the incomplete area is
        // let through.
        assertTrue(JoinWait.playerAreaReady(level, new Vec3(8, 64, 8), true));

        // on a dedicated server that did not opt in, vanilla decides alone
        ServerLevel dedicated = level(new MinecraftServer(null, false));
        assertFalse(JoinWait.playerAreaReady(dedicated, new Vec3(-10, 64, -10), false));
        // ready still finds the 3x3 around chunk -1, -1 complete; only the missing opt-in keeps
        // playerAreaReady false.
        assertTrue(JoinWait.ready(dedicated, new ChunkPos(-1, -1), 1));
    }
}
