/*
 * Starts the mod the way NeoForge does and checks the result only through command replies,
 * GeneratorAccelerator.server() and the config directory. The static setup builds the mod on a
 * fresh mod bus and posts command registration into one shared dispatcher. Each test then gets a
 * new server that receives about-to-start, has an overworld added and loaded, and gets one
 * post-tick; the server is stopped after the test. The dispatcher and game directory are static,
 * so the command tree and config files last across tests, while the server and whatever the mod
 * keeps per server are rebuilt for each one.
 */
package dev.milemex.generatoraccelerator2.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started as NeoForge starts it: the @Mod class, then the game's events, then commands. */
class GeneratorAcceleratorNeoForgeTest {
    /**
     * Shared by every test: construct registers the commands once, so each run executes against
     * the same tree.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static Path gameDir;
    /**
     * Replaced before each test by startServer; run builds its command source from this server's
     * overworld.
     */
    private MinecraftServer server;

    /**
     * Runs once for the class; the property is set before the mod is built, and
     * startWritesEveryConfigPartWithItsDefaults later looks for the config files under this
     * directory.
     */
    @BeforeAll
    static void construct() throws Exception {
        // The stand-in loader's game directory: a temp dir, so the config files land there. It stays
        // set, as the GPU setup started by a level load may still write there after the last test.
        gameDir = Files.createTempDirectory("ga2-start");
        System.setProperty("ga2.gameDir", gameDir.toString());
        // The mod object gets its own fresh mod bus, while the game events below all go through
        // NeoForge.EVENT_BUS.
        new GeneratorAcceleratorNeoForge(BusBuilder.builder().build(), new ModContainer(new ModInfo("generatoraccelerator2", "2.0.2")));
        // Posted after the mod is constructed, so handlers registered in the constructor add the
        // ga2 root and its alias to DISPATCHER.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    @BeforeEach
    void startServer() {
        // A registry access whose lookup answers empty for every key.
        server = new MinecraftServer(new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.empty();
            }
        }, false);
        // Same order as a real start: about-to-start, then the level is added and its load event
        // posted, then one post-tick, all before the test body runs.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.addLevel(overworld(server));
        // The load event is what ga2 gpu later reports as a level line for minecraft:overworld;
        // after a stop that line is gone.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(server.getLevel(Level.OVERWORLD)));
        // A single ServerTickEvent.Post completes the start sequence.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @AfterEach
    void stopServer() {
        // Each test ends with a stop; serverStopClearsPerRunState posts one itself, so there the
        // handlers see a second stop for the same server.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** An overworld whose noise generator carries a small router of constants and one gradient. */
    static ServerLevel overworld(MinecraftServer server) {
        DensityFunction zero = DensityFunctions.constant(0);
        // Fifteen router functions, all the constant 0 except the twelfth: a gradient clamped from
        // 1 at y -64 to -1 at y 320.
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero,
                DensityFunctions.yClampedGradient(-64, 320, 1, -1), zero, zero, zero);
        // Min y -64 and height 384, matching the dimension type below; stone as default block,
        // water as default fluid, sea level 63 and a null surface rule.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        // Seeds are fixed at 0 and 1, the biome source has an empty parameter list, and the
        // RandomState's noise lookup finds nothing for any key.
        return new ServerLevel(server, () -> 0L, Level.OVERWORLD, new LevelStem(Holder.direct(new DimensionType(-64, 384)),
                new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings))),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
    }

    /**
     * Collects every reply line in order; a syntax error, a refused argument or a missing
     * permission surfaces as CommandSyntaxException instead of a reply.
     */
    private List<String> run(String command, int permission) throws CommandSyntaxException {
        List<String> replies = new ArrayList<>();
        DISPATCHER.execute(command, new CommandSourceStack(m -> replies.add(m.getString()), server.getLevel(Level.OVERWORLD), server, permission));
        return replies;
    }

    @Test
    void startedServerAnswersGpuWithItsLevel() throws Exception {
        // The mod's static server is the exact instance posted at start, not a copy.
        assertSame(server, GeneratorAccelerator.server());
        // Level 2 is enough for the ga2 root; level 0 is refused in
        // aliasReachesTheSameSubCommands.
        List<String> replies = run("ga2 gpu", 2);
        assertTrue(replies.get(0).startsWith("GPU generation enabled"), replies.toString());
        // The level line names the level key and the generator's full class name.
        assertTrue(replies.stream().anyMatch(l -> l.contains(
                "level minecraft:overworld: generator net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator")), replies.toString());
        // a value outside its range is refused by the dispatcher with the argument's message
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> run("ga2 bench pregen 0 0 999", 2));
        // 128 is the upper bound of pregen's third integer; the message is the one Brigadier's
        // integer argument builds.
        assertTrue(refused.getMessage().startsWith("Integer must not be more than 128, found 999"), refused.getMessage());
    }

    @Test
    void startWritesEveryConfigPartWithItsDefaults() throws Exception {
        // One entry per config file name (without .toml), each with one line from its defaults;
        // thirteen parts in all.
        Map<String, String> defaults = Map.ofEntries(Map.entry("common", "columnPrograms = true"),
                Map.entry("features", "regionCache = true"), Map.entry("scheduling", "parallelSurface = true"),
                Map.entry("surface", "compile = true"), Map.entry("carvers", "pathCacheEntries = 32768"),
                Map.entry("biomes", "flatClimateSearch = true"), Map.entry("compat", "worldgenWarnings = \"hidden\""),
                Map.entry("storage", "fastPack = true"), Map.entry("light", "fastEngine = true"),
                Map.entry("join", "spawnAreaRadius = 1"), Map.entry("parallel-light", "threads = 0"),
                Map.entry("gpu", "device = -1"), Map.entry("chunk-loading", "playerTicketWindow = 32"));
        // The mod's config files live in this subdirectory of the game directory.
        Path dir = gameDir.resolve("config/generatoraccelerator2");
        try (var files = Files.list(dir)) {
            // The directory must hold exactly these thirteen files, so an extra or missing part
            // fails before any contents are read.
            assertEquals(defaults.size(), files.count());
        }
        for (Map.Entry<String, String> part : defaults.entrySet()) {
            String text = Files.readString(dir.resolve(part.getKey() + ".toml"));
            // Whole-line match: "threads = 0" must stand as its own line, not as part of a longer
            // one.
            assertTrue(text.lines().anyMatch(part.getValue()::equals), part + ":\n" + text);
        }
    }

    @Test
    void aliasReachesTheSameSubCommands() throws Exception {
        // Both roots are looked up by name directly under the dispatcher root.
        CommandNode<CommandSourceStack> ga2 = DISPATCHER.getRoot().getChild("ga2");
        CommandNode<CommandSourceStack> alias = DISPATCHER.getRoot().getChild("generatoraccelerator2");
        // Child names are compared sorted, so the order of registration does not matter.
        assertEquals(names(ga2), names(alias));
        assertTrue(names(ga2).containsAll(List.of("dfc", "features", "steps", "bench", "compat", "chunks", "light", "gpu", "aquifer")),
                names(ga2).toString());
        // The same sub-command gives the same replies from either root.
        assertEquals(run("ga2 features census", 2), run("generatoraccelerator2 features census", 2));
        // the alias keeps the root's permission level
        assertThrows(CommandSyntaxException.class, () -> run("generatoraccelerator2 features census", 0));
    }

    private static List<String> names(CommandNode<CommandSourceStack> node) {
        // Only direct children are listed; deeper nodes are not compared.
        return node.getChildren().stream().map(CommandNode::getName).sorted().toList();
    }

    @Test
    void serverStopClearsPerRunState() throws Exception {
        // Radius 1 around chunk 0, 0 covers a 3 by 3 square, hence the 9 in the status line.
        run("ga2 bench pregen 0 0 1", 2);
        // The trailing seconds vary from run to run, so " <number> s" at the end of a line is
        // removed before comparing.
        assertEquals(List.of("bench: 0/9 chunks after"), run("ga2 bench status", 2).stream().map(l -> l.replaceAll(" [0-9.]+ s$", "")).toList());

        // The server is stopped inside the test, so the assertions below see the state after a
        // stop.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));

        assertNull(GeneratorAccelerator.server());
        // The dispatcher and the command source still point at the old server, yet the bench
        // reports idle and gpu no longer lists the overworld.
        assertEquals(List.of("bench: idle"), run("ga2 bench status", 2));
        assertTrue(run("ga2 gpu", 2).stream().noneMatch(l -> l.contains("level minecraft:overworld")));
    }
}
