/*
 * Hooks Variants & Ventures' spawner-mob choice into GA2's dungeon feature. register() ties setUp
 * to the monsterRoom compat key and the mod's dungeon mixin. setUp looks up the mod's merged
 * handler on MonsterRoomFeature and, when found, installs a FeatureWraps.spawnerMob function. That
 * function passes the vanilla mob to the handler, wraps the position, random and level as refs,
 * and returns the handler's mob.
 */
package dev.milemex.generatoraccelerator2.compat.variantsandventures;

import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;

/**
 * Variants &amp; Ventures' dungeon spawner.
 *
 * <p>Calls the mod's merged handler on {@link MonsterRoomFeature} to pick the spawner mob,
 * at the point where vanilla picks it.</p>
 */
public final class VariantsAndVenturesFeatures {

    private VariantsAndVenturesFeatures() {
    }

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("monsterRoom"),
                VariantsAndVenturesMixins.DUNGEON, VariantsAndVenturesFeatures::setUp);
    }

    private static boolean setUp() {
        // Looks for the handler returning EntityType and taking the original EntityType plus three
        // LocalRef locals.
        final MethodHandle handler = Reflect.mergedMethod(MonsterRoomFeature.class,
                "$variantsandventures$getMobSpawnerEntity", false,
                EntityType.class, EntityType.class,
                LocalRef.class, LocalRef.class, LocalRef.class);
        // Without the merged method, setUp reports false and leaves FeatureWraps.spawnerMob
        // unchanged.
        if (handler == null) {
            return false;
        }
        // The handler takes its locals as LocalRefs; wrap each one.
        FeatureWraps.spawnerMob = (feature, original, pos, random, level) -> {
            try {
                // The casts give the handle a Feature receiver and an EntityType argument,
                // matching the looked-up signature.
                return (EntityType<?>) handler.invoke((Feature<?>) feature, (EntityType<?>) original,
                        new FeatureWraps.Ref<>(pos), new FeatureWraps.Ref<>(random), new FeatureWraps.Ref<>(level));
            } catch (Throwable t) {
                // Any throwable from the handler, checked or not, is passed through
                // Reflect.unchecked and thrown from the lambda.
                throw Reflect.unchecked(t);
            }
        };
        return true;
    }
}
