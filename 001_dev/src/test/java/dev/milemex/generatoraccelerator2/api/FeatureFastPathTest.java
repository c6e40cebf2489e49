package dev.milemex.generatoraccelerator2.api;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import org.junit.jupiter.api.Test;

class FeatureFastPathTest {

    record Config(int size) implements FeatureConfiguration {}

    /** A mod's feature. */
    static class Boulder extends Feature<Config> {
        @Override
        public boolean place(FeaturePlaceContext<Config> context) {
            return false; // its own placement is not run here
        }
    }

    /** Another mod's subclass of it, which registers nothing. */
    static final class MossyBoulder extends Boulder {}

    @Test
    void registeredPlacerIsFoundForExactlyItsFeatureClass() {
        // The placer's answer is never used here; only which placer comes back is checked.
        FeatureFastPath placer = (ctx, region) -> FeatureFastPath.FALLBACK;
        FeatureFastPath.register(Boulder.class, placer);
        // FeatureMixin looks the placer up by the placed feature's runtime class.
        assertSame(placer, FeatureFastPath.lookup(new Boulder().getClass()));
        // Lookup is by exact class and does not fall back to a superclass's placer, so the
        // subclass gets null even though Boulder has one.
        assertNull(FeatureFastPath.lookup(new MossyBoulder().getClass()), "a subclass may place differently");

        FeatureFastPath replacement = (ctx, region) -> Boolean.TRUE;
        // Registering the same class again replaces the earlier placer instead of failing or
        // keeping the first.
        FeatureFastPath.register(Boulder.class, replacement);
        assertSame(replacement, FeatureFastPath.lookup(Boulder.class));
    }
}
