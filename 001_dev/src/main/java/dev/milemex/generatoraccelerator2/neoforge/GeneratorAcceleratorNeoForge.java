/*
 * NeoForge entry point that starts GeneratorAccelerator and forwards game-bus events to it. The
 * constructor calls init, reports any pending notices as loading warnings, and then registers
 * listeners for command registration, level load, tag reload, server start, server stop and end of
 * each server tick. Each listener passes the relevant dispatcher, level or server straight to the
 * matching GeneratorAccelerator method.
 */
package dev.milemex.generatoraccelerator2.neoforge;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.Notices;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("generatoraccelerator2")
public final class GeneratorAcceleratorNeoForge {

    public GeneratorAcceleratorNeoForge(
            final IEventBus modEventBus,
            final ModContainer modContainer) {

        // Runs before Notices.take, so the notices drained below are whatever had been recorded
        // once init returned.
        GeneratorAccelerator.init();

        for (final String notice : Notices.take()) {
            // The notice goes in as a format argument for {0} rather than as the pattern itself.
            ModLoader.addLoadingIssue(ModLoadingIssue.warning("{0}", notice));
        }

        NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent e) -> GeneratorAccelerator.registerCommands(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((final LevelEvent.Load e) -> {
            // Only server levels are forwarded; client-side level loads are ignored.
            if (e.getLevel() instanceof final ServerLevel level) {
                GeneratorAccelerator.onLevelLoad(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((final TagsUpdatedEvent e) -> GeneratorAccelerator.onTagsUpdated());
        NeoForge.EVENT_BUS.addListener((final ServerAboutToStartEvent e) -> GeneratorAccelerator.onServerStarting(e.getServer()));
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent e) -> GeneratorAccelerator.onServerStopped(e.getServer()));
        // The Post event fires after each server tick has run.
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post e) -> GeneratorAccelerator.onServerTickPost(e.getServer()));
    }
}
