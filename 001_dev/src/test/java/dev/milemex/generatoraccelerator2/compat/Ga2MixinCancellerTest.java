package dev.milemex.generatoraccelerator2.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** MixinSquared asks the canceller about every mixin; it cancels exactly what Takeover takes over. */
class Ga2MixinCancellerTest {

    @Test
    void cancelsTakenOverMixinsOnly() {
        Ga2MixinCanceller canceller = new Ga2MixinCanceller();
        List<String> targets = List.of("net.minecraft.world.level.levelgen.synth.PerlinNoise");

        // A cancelled mixin is also recorded in Takeover.cancelled.
        assertTrue(canceller.shouldCancel(targets, "com.ishland.c2me.opts.math.mixin.MixinOctavePerlinNoiseSampler"));
        assertTrue(Takeover.cancelled().containsKey("com.ishland.c2me.opts.math.mixin.MixinOctavePerlinNoiseSampler"));
        // a package rule covers the mixins under it
        assertTrue(canceller.shouldCancel(targets, "com.ishland.c2me.opts.dfc.mixin.MixinNoiseChunk"));
        // Another mixin on the same target, outside any takeover rule, is left alone.
        assertFalse(canceller.shouldCancel(targets, "com.other.mixin.PerlinNoiseMixin"));
        // This mod's own mixins are never cancelled.
        assertFalse(canceller.shouldCancel(targets, "dev.milemex.generatoraccelerator2.mixin.PerlinNoiseMixin"));
    }
}
