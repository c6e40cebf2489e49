/*
 * Checks how ModdedFeatures sorts feature classes by the state they keep between placements.
 * Column keeps nothing, so it gets neither shared state nor a lock. Counted's static counter is
 * reported by name and gets a lock, with no copying. Gathering's instance list is reported as
 * shared state, and because place reassigns it first, it can be copied per placement instead.
 * Vanilla OreFeature is not profiled at all, and fastPath lets a subclass of it through only when
 * it overrides nothing.
 */
package dev.milemex.generatoraccelerator2.features.modded;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.junit.jupiter.api.Test;

class ModdedFeaturesTest {

    /**
     * The height is read only by Column, which stacks that many blocks; the other features ignore
     * it.
     */
    record Config(int height) implements FeatureConfiguration {}

    /** Places a column; keeps nothing between placements. */
    static final class Column extends Feature<Config> {
        @Override
        public boolean place(FeaturePlaceContext<Config> context) {
            // mutable() gives a separate cursor that move shifts in place, so the origin is
            // untouched; with height 3 the stone goes at origin y, y+1 and y+2.
            BlockPos.MutableBlockPos pos = context.origin().mutable();
            for (int i = 0; i < context.config().height(); i++) {
                context.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                pos.move(Direction.UP);
            }
            return true;
        }
    }

    /** Counts its placements in a static field every thread shares. */
    static final class Counted extends Feature<Config> {
        /**
         * A non-final static written on every placement; the test expects the profile to name this
         * exact field.
         */
        static int placedSoFar;

        @Override
        public boolean place(FeaturePlaceContext<Config> context) {
            placedSoFar++;
            return context.level().setBlock(context.origin(), Blocks.STONE.defaultBlockState(), 2);
        }
    }

    /** Keeps a list in its own field, made anew at the start of every placement. */
    static final class Gathering extends Feature<Config> {
        private List<BlockPos> gathered;

        @Override
        public boolean place(FeaturePlaceContext<Config> context) {
            // The list is replaced before anything reads it, so a fresh copy per placement loses
            // nothing; copies() is asserted true for this reason.
            gathered = new ArrayList<>();
            gathered.add(context.origin());
            gathered.add(context.origin().above());
            for (BlockPos p : gathered) context.level().setBlock(p, Blocks.STONE.defaultBlockState(), 2);
            return true;
        }
    }

    /** A mod's ore feature that changes nothing of the vanilla one. */
    static final class PlainOre extends OreFeature {}

    /** A mod's ore feature with its own placement. */
    static final class OwnOre extends OreFeature {
        @Override
        public boolean place(FeaturePlaceContext<OreConfiguration> context) {
            // Overriding place, even with a body that does nothing, is what fastPath must detect.
            return false;
        }
    }

    @Test
    void moddedFeaturesWithSharedStateAreSerializedAndOthersRunInParallel() {
        ModdedFeatures.Profile column = ModdedFeatures.of(Column.class);
        // The profile's toString is the failure message, so a wrong result shows what was found.
        assertNull(column.sharedState(), column.toString());
        assertNull(column.lock());

        ModdedFeatures.Profile counted = ModdedFeatures.of(Counted.class);
        assertNotNull(counted.lock(), counted.toString());
        assertTrue(counted.sharedState().contains("placedSoFar"), counted.sharedState());
        assertFalse(counted.copies());

        ModdedFeatures.Profile gathering = ModdedFeatures.of(Gathering.class);
        assertNotNull(gathering.sharedState(), gathering.toString());
        assertTrue(gathering.copies(), "its list is made anew in every placement: " + gathering);

        assertNull(ModdedFeatures.of(OreFeature.class), "vanilla is not profiled");
    }

    @Test
    void moddedSubclassTakesTheVanillaFastPathOnlyWhenItOverridesNothing() {
        // The first argument is the class checked, the second the vanilla class it is measured
        // against; a class against itself passes.
        assertTrue(ModdedFeatures.fastPath(OreFeature.class, OreFeature.class));
        assertTrue(ModdedFeatures.fastPath(PlainOre.class, OreFeature.class));
        assertFalse(ModdedFeatures.fastPath(OwnOre.class, OreFeature.class));
    }
}
