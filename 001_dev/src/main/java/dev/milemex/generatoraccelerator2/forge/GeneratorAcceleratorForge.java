/*
 * Runs the shared GeneratorAccelerator setup when Forge constructs the mod, reports any pending
 * notices as mod-loading warnings, then registers listeners on the Forge event bus. The listeners
 * forward command registration, level loads, tag reloads, server start and stop, and end-of-tick
 * events to the matching GeneratorAccelerator hooks, filtering some events so the shared code sees
 * only the server-side case.
 */
package dev.milemex.generatoraccelerator2.forge;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.Notices;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.ModLoadingStage;
import net.minecraftforge.fml.ModLoadingWarning;
import net.minecraftforge.fml.common.Mod;

/** Forge wiring: route the shared event hooks onto the Forge bus. */
@Mod("generatoraccelerator2")
public final class GeneratorAcceleratorForge {
    /**
     * Shared init runs before notices are read and before any listener is registered.
     */
    public GeneratorAcceleratorForge() {
        GeneratorAccelerator.init();
        // Each notice becomes a warning tied to this mod at the construct stage.
        for (String notice : Notices.take()) {
            // pass the notice as an argument so braces in it aren't read as format placeholders
            ModLoader.get().addWarning(new ModLoadingWarning(
                ModLoadingContext.get().getActiveContainer().getModInfo(),
                ModLoadingStage.CONSTRUCT, "{0}", new Object[]{notice}));
        }
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
            GeneratorAccelerator.registerCommands(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Load e) -> {
            // Only server levels are forwarded; client-side level loads are ignored.
            if (e.getLevel() instanceof ServerLevel level) GeneratorAccelerator.onLevelLoad(level);
        });
        MinecraftForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> {
            // Tag syncs from other causes, such as client packets, are skipped.
            if (e.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD)
                GeneratorAccelerator.onTagsUpdated();
        });
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) ->
            GeneratorAccelerator.onServerStarting(e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) ->
            GeneratorAccelerator.onServerStopped(e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Only the END phase is forwarded, so the hook runs after the tick's work.
            if (e.phase == TickEvent.Phase.END) GeneratorAccelerator.onServerTickPost(e.getServer());
        });
    }
}
