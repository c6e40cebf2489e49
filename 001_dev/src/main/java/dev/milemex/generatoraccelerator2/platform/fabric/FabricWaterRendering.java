package dev.milemex.generatoraccelerator2.platform.fabric;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.world.level.material.Fluid;

/** Whether a fluid has no registered render handler or only one of Fabric's own built-in handlers. */
final class FabricWaterRendering {
    /** Package prefix of Fabric's own handler implementations. */
    private static final String BUILT_IN = "net.fabricmc.fabric.impl.";

    private FabricWaterRendering() {}

    static boolean builtIn(Fluid fluid) {
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(fluid);
        // A missing handler counts as built-in, so unregistered fluids stay on vanilla rendering.
        return handler == null || handler.getClass().getName().startsWith(BUILT_IN);
    }
}
