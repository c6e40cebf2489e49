/*
 * Connects the shared GeneratorAccelerator logic to Fabric. Common setup runs once in
 * onInitialize, and each Fabric lifecycle, command, level and tick event is then forwarded to a
 * matching static handler. No state is kept here; all of it lives behind those handlers.
 */
package dev.milemex.generatoraccelerator2.fabric;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Fabric entry point.
 */
public final class GeneratorAcceleratorFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs before any listener is registered, so setup is done before the first event can
        // reach a handler.
        GeneratorAccelerator.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                GeneratorAccelerator.registerCommands(dispatcher));

        ServerLevelEvents.LOAD.register((server, level) -> GeneratorAccelerator.onLevelLoad(level));
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // TAGS_LOADED also fires for tags synced to a client. Only server-side loads, where
            // client is false, reach onTagsUpdated.
            if (!client) {
                GeneratorAccelerator.onTagsUpdated();
            }
        });
        ServerLifecycleEvents.SERVER_STARTING.register(GeneratorAccelerator::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPED.register(GeneratorAccelerator::onServerStopped);
        // Runs after each server tick.
        ServerTickEvents.END_SERVER_TICK.register(GeneratorAccelerator::onServerTickPost);
    }
}
