package dev.milemex.generatoraccelerator2.features.fast;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionWriter;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * Feature-tier hook seams. Each hook is an optional callback; every call site keeps the
 * vanilla behaviour when its hook is unset.
 */
public final class FeatureWraps {

    private FeatureWraps() {}

    /** Biome snow rule hook. */
    @FunctionalInterface public interface SnowTest {
        boolean shouldSnow(Feature<?> feature, Biome biome, LevelReader level, BlockPos pos);
    }
    /** {@code @Nullable}: the claimed snow rule, or null. Claim-exclusive (first wins). */
    public static volatile SnowTest snow;

    /** Ore configurations this predicate accepts are reported as vetoed. */
    public static volatile Predicate<OreConfiguration> oreVeto;
    public static boolean oreVetoed(final FeatureConfiguration config) {
        // Reads the volatile field once, so a concurrent reset between the null check and the test
        // cannot cause a null dereference.
        final Predicate<OreConfiguration> v = oreVeto;
        // Non-ore configurations are never vetoed, and an unset predicate vetoes nothing.
        return v != null && config instanceof OreConfiguration oc && v.test(oc);
    }
    /** Ice write hook; receives the original write as an operation. */
    @FunctionalInterface public interface IceWrite {
        boolean setIce(Feature<?> feature, WorldGenLevel level, BlockPos pos, BlockState state, int flags, Operation<Boolean> original);
    }
    /** {@code @Nullable}: the ice write hook, or null. */
    public static volatile IceWrite ice;
    /** Runs after a geode has been placed. */
    @FunctionalInterface public interface GeodeTail {
        void after(Feature<?> feature, FeaturePlaceContext<?> ctx);
    }
    /** {@code @Nullable}: the geode tail hook, or null. */
    public static volatile GeodeTail geodeTail;
    /** Spawner entity resolution hook. */
    @FunctionalInterface public interface SpawnerMob {
        EntityType<?> mob(Feature<?> feature, EntityType<?> original, BlockPos origin, RandomSource random, WorldGenLevel level);
    }
    /** {@code @Nullable}: the spawner mob hook, or null. */
    public static volatile SpawnerMob spawnerMob;
    /** Simple-block survival check hook; a null result means vanilla. */
    @FunctionalInterface public interface SimpleBlockCheck {
        Boolean afterSurvive(Feature<?> feature, FeaturePlaceContext<?> ctx, BlockState state, BlockPos pos, WorldGenLevel level);
    }
    /** {@code @Nullable}: the simple-block survivor check. */
    public static volatile SimpleBlockCheck simpleBlock;

    /** Claims the snow rule. {@code false} when another holder already has it. */
    public static synchronized boolean claimSnow(final SnowTest test) {
        // Synchronized check-then-set: of two concurrent claimers exactly one succeeds, and a held
        // rule is never replaced here.
        if (snow != null) return false;
        snow = test;
        return true;
    }

    static boolean shouldSnow(final Feature<?> feature, final Biome biome, final LevelReader level, final BlockPos pos) {
        final SnowTest wrap = snow;
        // With no claimed rule the biome's own snow check decides.
        return wrap != null ? wrap.shouldSnow(feature, biome, level, pos) : biome.shouldSnow(level, pos);
    }

    static void geodeDone(final Feature<?> feature, final FeaturePlaceContext<?> ctx) {
        final GeodeTail tail = geodeTail;
        if (tail != null) tail.after(feature, ctx);
    }

    static EntityType<?> spawnerMob(
        final Feature<?> feature, final EntityType<?> original, final BlockPos origin, final RandomSource random, final WorldGenLevel level) {
        final SpawnerMob wrap = spawnerMob;
        // Without a hook the spawner keeps the entity type it was given.
        return wrap != null ? wrap.mob(feature, original, origin, random, level) : original;
    }

    static Boolean simpleBlockAfterSurvive(
        final Feature<?> feature, final FeaturePlaceContext<?> ctx, final BlockState state, final BlockPos pos, final WorldGenLevel level) {
        final SimpleBlockCheck s = simpleBlock;
        // Null tells the caller to keep its own survival result; a non-null value overrides it.
        return s != null ? s.afterSurvive(feature, ctx, state, pos, level) : null;
    }

    /** Plain mutable {@link LocalRef} holder. */
    public static final class Ref<T> implements LocalRef<T> {
        private T value;

        public Ref(final T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public void set(final T value) {
            this.value = value;
        }
    }

    /**
     * Writes {@link net.minecraft.world.level.block.Blocks#ICE} through the ice hook,
     * falling back to a plain region write when no hook is installed.
     */
    static void setIce(final Feature<?> feature, final WorldGenLevel level, final Ga2Region region, final BlockPos pos) {
        // Read once so the write below uses one consistent hook even if the field changes
        // meanwhile.
        final IceWrite wrap = ice;
        final BlockState state = Blocks.ICE.defaultBlockState();
        if (wrap == null) {
            RegionWriter.setBlock(region, pos, state, Block.UPDATE_CLIENTS);
        } else {
            // The original operation writes into the region; args are (level, pos, state, flags).
            wrap.setIce(feature, level, pos, state, Block.UPDATE_CLIENTS,
                (Operation<Boolean>) args -> RegionWriter.setBlock(region, (BlockPos) args[1], (BlockState) args[2], (Integer) args[3]));
        }
    }
}
