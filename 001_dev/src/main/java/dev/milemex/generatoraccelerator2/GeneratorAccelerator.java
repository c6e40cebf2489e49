package dev.milemex.generatoraccelerator2;

import com.mojang.brigadier.CommandDispatcher;

import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;
import dev.milemex.generatoraccelerator2.biome.BiomeConfig;
import dev.milemex.generatoraccelerator2.biome.FlatClimateTree;
import dev.milemex.generatoraccelerator2.carver.CarverConfig;
import dev.milemex.generatoraccelerator2.carver.CarverPaths;
import dev.milemex.generatoraccelerator2.carver.CarverRunner;
import dev.milemex.generatoraccelerator2.compat.CompatConfig;
import dev.milemex.generatoraccelerator2.compat.CompatModules;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Takeover;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithSearch;
import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyHolds;
import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyRequests;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedInjectors;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedRegions;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.verify.DfcCommand;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;
import dev.milemex.generatoraccelerator2.features.fast.GeodeFast;
import dev.milemex.generatoraccelerator2.features.region.TagEpoch;
import dev.milemex.generatoraccelerator2.gpu.GpuCommand;
import dev.milemex.generatoraccelerator2.gpu.GpuConfig;
import dev.milemex.generatoraccelerator2.join.JoinConfig;
import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.LightConfig;
import dev.milemex.generatoraccelerator2.noise.SelfCheck;
import dev.milemex.generatoraccelerator2.scheduling.PregenBench;
import dev.milemex.generatoraccelerator2.scheduling.SchedulingConfig;
import dev.milemex.generatoraccelerator2.state.PoiStates;
import dev.milemex.generatoraccelerator2.storage.StorageConfig;
import dev.milemex.generatoraccelerator2.structure.StructureLocks;
import dev.milemex.generatoraccelerator2.surface.SurfaceConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core, loader-independent entry point of the mod.
 */
public final class GeneratorAccelerator {

    /** The Mod id this mod uses: "generatoraccelerator2". */
    public static final String MOD_ID = "generatoraccelerator2";

    /** The Mod display name this mod uses: "Generator Accelerator 2". */
    public static final String MOD_NAME = "Generator Accelerator 2";

    /** The mod's main logger. */
    public static final Logger LOGGER = LoggerFactory.getLogger("GeneratorAccelerator2");

    /** Main Mod Command root. The {@link #COMMAND_ALIAS} alias shares it. */
    public static final String COMMAND = "ga2";

    /** Readable alias of {@link #COMMAND} - same sub commands. */
    public static final String COMMAND_ALIAS = "generatoraccelerator2";

    /** Listeners run after every server tick. */
    private static final List<Consumer<MinecraftServer>> TICK_LISTENERS = new CopyOnWriteArrayList<>();

    /** running server, set on ServerStarting / cleared on ServerStopped. */
    private static volatile MinecraftServer server;

    private GeneratorAccelerator() {
    }

    public static void init() {
        // Runs before ConfigManager.register loads the files, so old flat
        // config/fastestnoisereworked-<part>.toml files are already in config/generatoraccelerator2/.
        ConfigFiles.migrate(Ga2Log.get("Config"));
        // Installs the memory-pressure handling once at startup.
        dev.milemex.generatoraccelerator2.memory.MemoryPressure.install();
        // The lighting settings are refreshed on the initial load and again on every reload.
        ConfigManager.onLoad(FastLight::refresh);
        // Registered for both load and reload, so the lighting settings are current after either.
        ConfigManager.onReload(FastLight::refresh);
        // A reload lets the GPU code drop what it resolved from the previous config.
        ConfigManager.onReload(dev.milemex.generatoraccelerator2.gpu.Gpu::configReloaded);
        // Each config part is registered under its own file.
        ConfigManager.register(DfcConfig.SPEC, ConfigFiles.name("common"));
        ConfigManager.register(FeaturesConfig.SPEC, ConfigFiles.name("features"));
        ConfigManager.register(SchedulingConfig.SPEC, ConfigFiles.name("scheduling"));
        ConfigManager.register(SurfaceConfig.SPEC, ConfigFiles.name("surface"));
        ConfigManager.register(CarverConfig.SPEC, ConfigFiles.name("carvers"));
        ConfigManager.register(BiomeConfig.SPEC, ConfigFiles.name("biomes"));
        ConfigManager.register(CompatConfig.SPEC, ConfigFiles.name("compat"));
        ConfigManager.register(StorageConfig.SPEC, ConfigFiles.name("storage"));
        ConfigManager.register(LightConfig.SPEC, ConfigFiles.name("light"));
        ConfigManager.register(JoinConfig.SPEC, ConfigFiles.name("join"));
        ConfigManager.register(dev.milemex.generatoraccelerator2.parallellight.ParallelLightConfig.SPEC, ConfigFiles.name("parallel-light"));
        ConfigManager.register(GpuConfig.SPEC, ConfigFiles.name("gpu"));
        // "chunk-loading" is not in ConfigFiles.PARTS, so migrate() never looks for an old flat
        // file for it.
        ConfigManager.register(dev.milemex.generatoraccelerator2.chunkload.ChunkLoadConfig.SPEC, ConfigFiles.name("chunk-loading"));
        // ParallelLight is common code; its conflict decision comes from HookTargets.
        dev.milemex.generatoraccelerator2.parallellight.ParallelLight.setCompatGate(() -> HookTargets.allowed("light.parallel"));
        // The GPU light offload is gated by the same "light.parallel" target.
        dev.milemex.generatoraccelerator2.gpu.light.GpuLight.setCompatGate(
                () -> HookTargets.allowed("light.parallel"));
        // The parallel tasks hand their increase passes to the GPU light offloader.
        dev.milemex.generatoraccelerator2.parallellight.ParallelLight
                .setIncreaseOffload(dev.milemex.generatoraccelerator2.gpu.light.GpuLight.INSTANCE);
        // Runs after every register call, so each config part already has a file at this point.
        StructureLocks.prewarm();
        CompatModules.init();
        // Boolean.getBoolean reads a JVM system property, e.g.
        // -Dgeneratoraccelerator2.selfcheck=true; it is false when unset.
        if (Boolean.getBoolean("generatoraccelerator2.selfcheck")) {
            SelfCheck.run(Ga2Log.get("SelfCheck"));
        }
    }

    /** Running server or null outside a world (bootstrap, world load). */
    public static MinecraftServer server() {
        return server;
    }

    /** Registers a listener run after every server tick ({@link #onServerTickPost}). */
    public static void addServerTickListener(Consumer<MinecraftServer> listener) {
        // The list is copy-on-write, so listeners may be added while onServerTickPost is
        // iterating; a listener added twice runs twice.
        TICK_LISTENERS.add(listener);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        GpuCommand.register(dispatcher);
        DfcCommand.register(dispatcher);
        dev.milemex.generatoraccelerator2.aquifer.AquiferCommand.register(dispatcher);
        // Full-alias root: `generatoraccelerator2` mirrors the subcommand tree of `ga2`.
        com.mojang.brigadier.tree.CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild(COMMAND);
        // Without a ga2 root there is nothing to mirror, so no alias is registered.
        if (root == null) return;
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> alias =
                net.minecraft.commands.Commands.literal(COMMAND_ALIAS)
                        .requires(root.getRequirement());
        if (root.getCommand() != null) alias.executes(root.getCommand());
        for (com.mojang.brigadier.tree.CommandNode<CommandSourceStack> child : root.getChildren()) {
            // Child nodes are shared, not copied: subcommands registered under ga2 after this loop
            // do not appear on the alias.
            alias.then(child);
        }
        dispatcher.register(alias);
    }

    public static void onLevelLoad(net.minecraft.server.level.ServerLevel level) {
        dev.milemex.generatoraccelerator2.gpu.Gpu.prewarm(level);
    }

    public static void onTagsUpdated() {
        // Tag-based answers become stale when tags change, so the epoch is bumped and cached biome
        // answers dropped.
        TagEpoch.bump();
        BiomeAnswers.forget();
        // Forget the Biolith requests so they are made again against the new tags.
        dev.milemex.generatoraccelerator2.compat.biolith.BiolithSearch.forgetRequests();
    }

    public static void onServerStarting(MinecraftServer starting) {
        // Set before the other start hooks, so they can already read server().
        server = starting;
        PoiStates.serverStarting();
        Takeover.checkConsulted();
        // Chunky classes are touched only when Chunky is loaded.
        if (Compat.isLoaded("chunky")) {
            ChunkyRequests.serverStarting(starting);
        }
    }

    public static void onServerStopped(MinecraftServer stopped) {
        // Per-run state is reset so the next server starts fresh.
        CarverPaths.clear();
        CarverRunner.clearKinds();
        dev.milemex.generatoraccelerator2.gpu.Gpu.release("the server stopped"); // drop the GPU state with the server
        PregenBench.onServerStopped();
        // The repeated-warning dedup is per run, so warnings show again for the next world.
        dev.milemex.generatoraccelerator2.logging.RepeatedWarnings.serverStopped();
        dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats.serverStopped();
        ChunkyHolds.serverStopped();
        GeodeFast.forgetSeeds();
        // Per-run caches; without this they would outlive the server.
        dev.milemex.generatoraccelerator2.surface.SurfaceBuilder.forgetShapes();
        dev.milemex.generatoraccelerator2.features.StructureSteps.clear();
        FlatClimateTree.forgetWorlds();
        BiolithSearch.forgetWorlds();
        // Lithostitched per-world caches are dropped only when Lithostitched is present.
        if (Compat.isLoaded("lithostitched")) {
            LithostitchedInjectors.forgetWorlds();
            LithostitchedRegions.forgetWorlds();
        }
        // Cleared only when the stopped server is the current one, so a late stop event for an old
        // server cannot clear a newer one.
        if (server == stopped) server = null;
    }

    public static void onServerTickPost(MinecraftServer ticking) {
        // The single server-tick fan-out.
        dev.milemex.generatoraccelerator2.logging.RepeatedWarnings.tick();
        dev.milemex.generatoraccelerator2.memory.IdleTrims.tick();
        for (Consumer<MinecraftServer> listener : TICK_LISTENERS) {
            listener.accept(ticking);
        }
    }
}
