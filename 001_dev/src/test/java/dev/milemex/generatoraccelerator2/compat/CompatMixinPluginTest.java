package dev.milemex.generatoraccelerator2.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A compat config's plugin applies its mixins only while the mod its package names is loaded. */
class CompatMixinPluginTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }

    private static final String COMPAT = "dev.milemex.generatoraccelerator2.compat.";

    @Test
    void appliesOnlyWhileTheModOfItsPackageIsLoaded() {
        CompatMixinPlugin present = new CompatMixinPlugin();
        // The package segment after "compat." names the mod; this one is in the ga2.mods list.
        present.onLoad(COMPAT + "biolith.mixin");
        assertTrue(present.shouldApplyMixin("net.minecraft.world.level.biome.Climate$RTree",
                COMPAT + "biolith.mixin.RTreeFittestMixin"));

        CompatMixinPlugin absent = new CompatMixinPlugin();
        // This segment's mod is missing from ga2.mods, so its mixins are skipped.
        absent.onLoad(COMPAT + "chunky.mixin");
        assertFalse(absent.shouldApplyMixin("org.popcraft.chunky.GenerationTask",
                COMPAT + "chunky.mixin.GenerationTaskMixin"));
    }
}
