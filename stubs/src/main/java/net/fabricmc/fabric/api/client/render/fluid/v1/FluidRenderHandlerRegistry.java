// Stand-in for Fabric API's FluidRenderHandlerRegistry: the render handler registered for each fluid.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

public final class FluidRenderHandlerRegistry {
    public static final FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistry();

    private final Map<Fluid, FluidRenderHandler> handlers = new ConcurrentHashMap<>();

    private FluidRenderHandlerRegistry() {
    }

    /** The fluid's handler, or null when none is registered. */
    public FluidRenderHandler get(Fluid fluid) {
        return handlers.get(fluid);
    }

    public void register(Fluid fluid, FluidRenderHandler handler) {
        handlers.put(fluid, handler);
    }
}
