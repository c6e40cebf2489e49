package dev.milemex.generatoraccelerator2.compat.diggerhelmet;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

/**
 * Registers GA2's adapter for Digger Helmet's light mixin under the light.parallel hook.
 */
public final class DiggerHelmetLight {
    private DiggerHelmetLight() {}

    public static void register() {
        // The adapter only applies on a dedicated server, where the client Minecraft class is absent.
        boolean dedicated = Reflect.type("net.minecraft.client.Minecraft") == null;
        CompatAdapters.register("light.parallel",
                DiggerHelmetMixins.EMISSION, () -> dedicated);
    }
}
