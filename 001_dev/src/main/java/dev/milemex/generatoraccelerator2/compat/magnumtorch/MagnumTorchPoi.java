/*
 * Enables the POI skip for Magnum Torch only when its torch block class resolves and
 * MagnumTorchMixins.codeKnown passes. It then watches states whose block is a torch instance and
 * registers an always-true adapter.
 */
package dev.milemex.generatoraccelerator2.compat.magnumtorch;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.state.PoiStates;

/** Watches magnum torch block states so their changes still get reported. */
public final class MagnumTorchPoi {

    private MagnumTorchPoi() {}

    public static void register() {
        Class<?> torch = Reflect.type(MagnumTorchMixins.TORCH_BLOCK);
        // && skips the fingerprint check when the class is absent.
        if (torch != null && MagnumTorchMixins.codeKnown()) {
            PoiStates.watch(state -> torch.isInstance(state.getBlock()));
            CompatAdapters.register("state.poiSkip", MagnumTorchMixins.SERVER_LEVEL, () -> true);
        }
    }
}
