/*
 * Runs a mod's server side outside the game, with the loader chosen by the first argument:
 * neoforge, forge, or anything else for Fabric. main runs twice: when Start was not loaded by a
 * MixinHost, it collects the mixin config names from the loader's metadata and reruns main inside
 * a MixinHost built from them, and that inner pass does the rest. The inner pass builds one
 * MinecraftServer, one CommandDispatcher and one overworld, creates the mod's entry class, and
 * posts the loader's command-registration, server-start and level-load events in that order. It
 * then ticks once, runs each remaining argument as a command with a tick after each, and posts the
 * stop event.
 */
package dev.milemex.generatoraccelerator2.example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The host's part, and no more: starts the mod through the entry class its metadata names
 * ({@code neoforge}, {@code forge} or {@code fabric}, the first argument), fires the loader's events in the loader's
 * order, runs each further argument as a command through the Brigadier dispatcher and prints the replies.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        // args[0] must exist, or this throws; any value other than neoforge or forge selects the
        // Fabric path.
        boolean neoForge = args[0].equals("neoforge"), forge = args[0].equals("forge");
        // On the Fabric path the mixins array is cut out of fabric.mod.json, objects marked with
        // the client environment are deleted, and every remaining quoted .json name is kept: for
        // ["a.mixins.json", {"config": "b.client.json", "environment": "client"}] only
        // a.mixins.json is left. On the Forge paths each config = "..." value of the toml is
        // taken.
        if (!(Start.class.getClassLoader() instanceof MixinHost)) {
            // The loader applies the mixin configs its metadata names (a dedicated server: no client-only ones) to the
            // classes it loads, then starts the game there.
            List<String> configs = neoForge || forge ? all(read(forge ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml"), "config\\s*=\\s*\"([^\"]+)\"")
                    : all(find(read("fabric.mod.json"), "\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]")
                            .replaceAll("\\{[^}]*\"environment\"\\s*:\\s*\"client\"[^}]*}", ""), "\"([^\"]+\\.json)\"");
            // The (Object) cast passes args as the single String[] argument; without it, invoke
            // would spread the array over its varargs. The return keeps this outer pass from
            // running the game a second time outside the MixinHost.
            new MixinHost(configs).loadClass(Start.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        // The one dispatcher that every loader's command-registration event fills and that the
        // loop below executes against.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Every registry lookup through this access finds nothing.
        MinecraftServer server = new MinecraftServer(new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.empty();
            }
        }, false);
        if (neoForge) {
            // FML creates the class annotated @Mod with the mod id of neoforge.mods.toml, then the game fires its events.
            String toml = read("META-INF/neoforge.mods.toml"), modId = find(toml, "modId\\s*=\\s*\"([^\"]+)\"");
            // The mod class needs a public constructor taking exactly (IEventBus, ModContainer).
            // The version pattern is anchored to a line start in multiline mode, so a line such as
            // loaderVersion="[1,)" is passed over and version="1.0" yields 1.0.
            modClass("META-INF/neoforge.mods.toml", Mod.class, modId).getConstructor(IEventBus.class, ModContainer.class).newInstance(BusBuilder.builder().build(),
                    new ModContainer(new ModInfo(modId, find(toml, "(?m)^version\\s*=\\s*\"([^\"]+)\""))));
            // Commands are registered before the server-start event, and the overworld is added
            // only after that event, so the Load event gets the level just added.
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            server.addLevel(overworld(server));
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(server.getLevel(Level.OVERWORLD)));
        } else if (forge) {
            // FML makes the mod of mods.toml the active one and creates its class annotated @Mod, then the game fires its events.
            String toml = read("META-INF/mods.toml"), modId = find(toml, "modId\\s*=\\s*\"([^\"]+)\"");
            // The active container is in place before the mod class is constructed, and that class
            // needs a public no-argument constructor.
            ModLoadingContext.get().setActiveContainer(new net.minecraftforge.fml.ModContainer(
                    new net.minecraftforge.fml.loading.moddiscovery.ModInfo(modId, find(toml, "(?m)^version\\s*=\\s*\"([^\"]+)\""))));
            modClass("META-INF/mods.toml", net.minecraftforge.fml.common.Mod.class, modId).getConstructor().newInstance();
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerAboutToStartEvent(server));
            server.addLevel(overworld(server));
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Load(server.getLevel(Level.OVERWORLD)));
        } else {
            // Fabric Loader creates the "main" entrypoints of fabric.mod.json (a dedicated server runs no "client" one).
            String main = find(read("fabric.mod.json"), "\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");
            ((ModInitializer) Class.forName(main).getConstructor().newInstance()).onInitialize();
            // Runs after onInitialize, so callbacks registered there are invoked; only the first
            // class of the main array was created, and the registry-context argument is null.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            server.addLevel(overworld(server));
            ServerLevelEvents.LOAD.invoker().onLevelLoad(server, server.getLevel(Level.OVERWORLD));
        }
        // The server ticks on; the commands are run between ticks.
        Runnable tick = neoForge ? () -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server))
                : forge ? () -> { // Forge fires the server tick at its start and at its end
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                }
                : () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        // One tick runs before the first command, so tick handlers have run once before any
        // command does.
        tick.run();
        // Each reply a command sends is printed, indented by two spaces, under its command line.
        CommandSourceStack source = new CommandSourceStack(reply -> System.out.println("  " + reply.getString()),
                server.getLevel(Level.OVERWORLD), server, 4);
        // Every argument after the loader name is one command, without the slash; with a single
        // argument no command runs, but the tick and the stop event still happen.
        for (String command : Arrays.copyOfRange(args, 1, args.length)) {
            System.out.println("/" + command);
            try {
                // Prints the int that execute returns, so a command returning 1 shows as -> 1.
                System.out.println("  -> " + dispatcher.execute(command, source));
            } catch (CommandSyntaxException e) {
                // The loop goes on to the next command after a refused one.
                System.out.println("  refused: " + e.getMessage());
            } catch (RuntimeException e) {
                // The game answers a command that throws with a failure message instead of stopping.
                System.out.println("  failed: " + e);
            }
            // Every command, including a refused or failed one, is followed by a tick.
            tick.run();
        }
        // The stop event is posted once, after the last command and its tick.
        if (neoForge) NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        else if (forge) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(server));
        else ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** An overworld whose noise generator carries a small router: terrain below y 64, flat climate. */
    static ServerLevel overworld(MinecraftServer server) {
        DensityFunction zero = DensityFunctions.constant(0);
        // The gradient runs linearly from 1 at y -64 to -1 at y 320; with -0.34 added, the sum is
        // 0.66 at y -64 and -1.34 at y 320, and it crosses zero near y 62.7 (-64 + 384 * 0.33).
        DensityFunction terrain = DensityFunctions.add(DensityFunctions.yClampedGradient(-64, 320, 1, -1),
                DensityFunctions.constant(-0.34));
        // Of the 15 slots, all are zero except the eleventh, constant 64, and the twelfth, the
        // terrain function; in Minecraft's NoiseRouter these are initialDensityWithoutJaggedness
        // and finalDensity.
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero,
                DensityFunctions.constant(64), terrain, zero, zero, zero);
        // Minimum y -64 and height 384 match the DimensionType(-64, 384) of the level below, so
        // the generator and the dimension cover the same range, y -64 to 319.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        // The biome source gets an empty climate parameter list, and the generator holds these
        // exact settings, the same object RandomState is created from below.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings));
        return new ServerLevel(server, () -> 0L, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(-64, 384)), generator),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()),
                1L, false);
    }

    /** The class in the mod file (where the metadata {@code tomlName} lies) annotated {@code @Mod(modId)} of the loader's type. */
    static Class<?> modClass(String tomlName, Class<? extends Annotation> modType, String modId) throws Exception {
        // getResource finds the metadata file through this class's loader, and its grandparent is
        // the root the classes are walked from. In a jar, the URI is opened as a zip file system,
        // where /META-INF/mods.toml gives /; in a directory, out/META-INF/mods.toml gives out.
        URI toml = Start.class.getClassLoader().getResource(tomlName).toURI();
        Path root = (toml.getScheme().equals("jar") ? FileSystems.newFileSystem(toml, Map.of()).getPath("/" + tomlName)
                : Path.of(toml)).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Cheap filter before loading: ISO-8859-1 maps each byte to one char, so the class
                // file can be searched for the annotation's descriptor, such as
                // Lnet/neoforged/fml/common/Mod;, and only classes that mention it are loaded.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("L" + modType.getName().replace('.', '/') + ";")) continue;
                // The path relative to the root becomes the binary name: com/example/Main.class
                // gives com.example.Main.
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                // initialize is false, so no static initializer runs while candidates are
                // inspected; value() is read reflectively because the two loaders have separate
                // @Mod types.
                Annotation mod = Class.forName(name, false, Start.class.getClassLoader()).getAnnotation(modType);
                // The first class in walk order whose value equals the mod id wins, and only that
                // class is initialized, by this second forName.
                if (mod != null && modType.getMethod("value").invoke(mod).equals(modId)) return Class.forName(name);
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class in " + root);
    }

    /**
     * Reads a classpath resource whole as UTF-8; a missing resource ends in a
     * NullPointerException.
     */
    static String read(String resource) throws Exception {
        return new String(Start.class.getClassLoader().getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Gives group 1 of the first match: modId\s*=\s*"([^"]+)" on modId = "examplemod" gives
     * examplemod; no match throws, naming the pattern.
     */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new IllegalStateException("not in the metadata: " + regex);
        return m.group(1);
    }

    /**
     * Gives group 1 of every match in text order, or an empty list: two config = lines give both
     * names.
     */
    static List<String> all(String text, String regex) {
        return Pattern.compile(regex).matcher(text).results().map(m -> m.group(1)).toList();
    }

    private Start() {
    }
}
