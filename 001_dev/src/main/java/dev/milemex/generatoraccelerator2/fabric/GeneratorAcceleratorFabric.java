/*
 * Connects the shared GeneratorAccelerator logic to Fabric's events: initialization runs the
 * common setup, then registers handlers for commands, level load, tag reloads, server start and
 * stop, and the end of each server tick.
 */
package dev.milemex.generatoraccelerator2.fabric;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;

public final class GeneratorAcceleratorFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Common setup runs first, before any of the handlers below are registered.
        GeneratorAccelerator.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
                GeneratorAccelerator.registerCommands(dispatcher));

        ServerWorldEvents.LOAD.register((server, level) -> GeneratorAccelerator.onLevelLoad(level));
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // TAGS_LOADED fires on both sides, but only a server-side load (client false) calls
            // onTagsUpdated.
            if (!client) {
                GeneratorAccelerator.onTagsUpdated();
            }
        });

        ServerLifecycleEvents.SERVER_STARTING.register(GeneratorAccelerator::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPED.register(GeneratorAccelerator::onServerStopped);
        // Runs once per server tick, after that tick's work.
        ServerTickEvents.END_SERVER_TICK.register(GeneratorAccelerator::onServerTickPost);
    }
}
