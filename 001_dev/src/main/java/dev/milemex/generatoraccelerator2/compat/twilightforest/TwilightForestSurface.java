/*
 * Registers, under Twilight Forest's coremod change key, a factory that binds the mod's static
 * chunkBlanketing(ChunkAccess, WorldGenRegion) hook and wraps it as one step handler. register()
 * only hands over the method reference, so the class load and method lookup happen when
 * StepHandlers calls handlers(). The handler casts the frame's chunk and region and invokes the
 * bound hook.
 */
package dev.milemex.generatoraccelerator2.compat.twilightforest;

import dev.milemex.generatoraccelerator2.scheduling.StepHandlers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Runs Twilight Forest's surface hooks after GA2's own surface step.
 *
 * <p>The hook is bound by name through {@link MethodHandles#publicLookup()}, so a changed
 * signature fails at setup.</p>
 */
public final class TwilightForestSurface {

    private TwilightForestSurface() {
    }

    public static void register() {
        StepHandlers.register(TwilightForestCoremods.CHANGE, TwilightForestSurface::handlers);
    }

    private static List<StepHandlers.Handler> handlers() throws ReflectiveOperationException {
        // Loads and initialises the hooks class through GA2's own class loader; if the class is
        // absent, ClassNotFoundException leaves handlers() as a ReflectiveOperationException.
        final Class<?> hooks = Class.forName(TwilightForestCoremods.HOOKS, true,
                TwilightForestSurface.class.getClassLoader());

        // findStatic matches the exact return type void and both parameter types; any mismatch
        // throws NoSuchMethodException here rather than later during generation.
        final MethodHandle blanketing = MethodHandles.publicLookup().findStatic(hooks,
                "chunkBlanketing", MethodType.methodType(void.class, ChunkAccess.class, WorldGenRegion.class));

        return List.of(new StepHandlers.Handler() {
            @Override
            public String handler() {
                // Matches the handler name listed in the change's entry in TwilightForestCoremods.
                return "chunkBlanketing";
            }

            @Override
            public boolean afterCall() {
                return true;
            }

            @Override
            public void run(StepHandlers.Frame f) throws Throwable {
                // The casts make the call-site types equal the handle's parameter types; a frame
                // holding other types fails with ClassCastException.
                blanketing.invoke((ChunkAccess) f.chunk(), (WorldGenRegion) f.region());
            }
        });
    }
}
