package dev.milemex.generatoraccelerator2.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.junit.jupiter.api.Test;

/**
 * The mod started as Forge starts it: the @Mod class, then the game's events, then a command. Run with the Forge
 * part's platform services first on the class path, as a Forge game holds them (see the module's pom).
 */
class GeneratorAcceleratorForgeTest {

    @Test
    void startedThroughTheModClassAnswersGpuWithItsLevel() throws Exception {
        // The stand-in loader's game directory: a temp dir, so the config files land there. It stays
        // set, as the GPU setup started by the level load may still write there after the test.
        System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-start").toString());
        ModLoadingContext.get().setActiveContainer(new ModContainer(new ModInfo("generatoraccelerator2", "2.0.2")));
        new GeneratorAcceleratorForge();
        assertEquals("forge", Platform.name());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftServer server = new MinecraftServer(new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.empty();
            }
        }, false);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ServerLevel overworld = overworld(server);
        server.addLevel(overworld);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));

        assertSame(server, GeneratorAccelerator.server());
        List<String> replies = new ArrayList<>();
        dispatcher.execute("ga2 gpu", new CommandSourceStack(m -> replies.add(m.getString()), overworld, server, 2));
        assertTrue(replies.get(0).startsWith("GPU generation enabled"), replies.toString());
        assertTrue(replies.stream().anyMatch(l -> l.contains(
                "level minecraft:overworld: generator net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator")), replies.toString());

        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertNull(GeneratorAccelerator.server());
    }

    /** An overworld whose noise generator carries a small router of constants and one gradient. */
    static ServerLevel overworld(MinecraftServer server) {
        DensityFunction zero = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero,
                DensityFunctions.yClampedGradient(-64, 320, 1, -1), zero, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        return new ServerLevel(server, () -> 0L, Level.OVERWORLD, new LevelStem(Holder.direct(new DimensionType(-64, 384)),
                new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings))),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
    }
}
