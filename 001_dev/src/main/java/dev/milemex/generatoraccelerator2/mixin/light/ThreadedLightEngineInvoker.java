/*
 * Lets other code call ThreadedLevelLightEngine's runUpdate through ga2$runUpdate on an instance
 * cast to this interface.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code ThreadedLevelLightEngine.runUpdate}.
 */
@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLightEngineInvoker {

    @SuppressWarnings("unused")
    @Invoker("runUpdate")
    void ga2$runUpdate();
}
