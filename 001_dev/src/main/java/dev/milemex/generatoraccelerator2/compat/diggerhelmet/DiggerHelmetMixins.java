/*
 * Declares the one known-mixin entry for the mod whose id is "diggerhelmet". It gives the
 * light-emission mixin class under the key "light.parallel", with handler onGetEmission and a
 * message. DiggerHelmetLight reuses EMISSION and that key when it registers its adapter.
 */
package dev.milemex.generatoraccelerator2.compat.diggerhelmet;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

public final class DiggerHelmetMixins {
    public static final String MOD_ID = "diggerhelmet";
    /**
     * Digger Helmet's block-light emission boost, handler onGetEmission.
     */
    public static final String EMISSION =
            "dev.thomas.diggerhelmet.mixin.BlockLightEngineMixin";

    private DiggerHelmetMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "light.parallel", EMISSION,
                    Set.of("onGetEmission"),
                    "Digger Helmet's light still works for players. On a dedicated server "
                    + "it changes no light, so GA2's faster lighting stays on there."));
}
