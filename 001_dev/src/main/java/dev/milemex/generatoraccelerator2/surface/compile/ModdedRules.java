/*
 * Recognises surface rules and conditions from other mods by their exact runtime class name and
 * record shape, and unpacks them into vanilla surface rule types without linking against those
 * mods. Each reader hands its object to components, which checks the class name, that the class is
 * a record, and the component names in order, then reads every component through its accessor. The
 * reader type-checks the components it uses and converts lists element by element. Any mismatch or
 * reflective failure gives null, meaning the object is some other shape. The config reader also
 * queries a live setting and returns a supplier that re-checks it.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.util.InclusiveRange;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Readers for modded surface rule shapes, matched <b>by fully-qualified
 * class name</b> and exact record shape, so no mod is required at compile
 * time. A name hit whose record shape doesn't match is refused (null).
 */
final class ModdedRules {
    private ModdedRules() {
    }

    // --- Lithostitched rule and condition records ---

    static final String LITHO_MERGED =
            "dev.worldgen.lithostitched.impl.worldgen.surface.rule.TransientMergedRule";
    static final String LITHO_REFERENCE =
            "dev.worldgen.lithostitched.impl.worldgen.surface.rule.ReferenceRule";
    static final String LITHO_ALL_OF =
            "dev.worldgen.lithostitched.impl.worldgen.surface.condition.AllOfCondition";
    static final String LITHO_ANY_OF =
            "dev.worldgen.lithostitched.impl.worldgen.surface.condition.AnyOfCondition";
    static final String LITHO_BIOME =
            "dev.worldgen.lithostitched.impl.worldgen.surface.condition.BiomeCondition";
    static final String LITHO_SLOPE =
            "dev.worldgen.lithostitched.impl.worldgen.surface.condition.SlopeCondition";

    /** A merged rule's sequence, or absence (another shape). */
    @Nullable
    static List<SurfaceRules.RuleSource> merged(SurfaceRules.RuleSource rule) {
        // Only the first component, the rule sequence, is used. The second must be present with
        // the expected name for the shape to match, but its value is ignored.
        Object[] c = components(rule, LITHO_MERGED, "rules", "original");
        if (c == null) {
            // Blueprint's merged rule source has the same shape under other names.
            c = components(rule, ModdedRules.BLUEPRINT_MERGED, "sequence", "original");
        }
        // One element that is not a rule source makes the whole result null rather than a shorter
        // list.
        if (c == null || !(c[0] instanceof List<?> seq)) return null;
        return ruleSources(seq);
    }

    /** The values of a {@code ReferenceRule}'s holder set, or absence. */
    @Nullable
    static List<SurfaceRules.RuleSource> references(SurfaceRules.RuleSource rule) {
        Object[] c = components(rule, LITHO_REFERENCE, "rules");
        if (c == null || !(c[0] instanceof HolderSet<?> holders)) return null;
        // Each holder is resolved with value() in the holder set's iteration order, so the result
        // lists the bound rule sources rather than the holders.
        List<Object> values = new ArrayList<>(holders.size());
        for (Holder<?> h : holders) values.add(h.value());
        return ruleSources(values);
    }

    @Nullable
    static List<SurfaceRules.ConditionSource> allOf(SurfaceRules.ConditionSource condition) {
        Object[] c = components(condition, LITHO_ALL_OF, "conditions");
        // An empty conditions list gives an empty list, not null. Any element that is not a
        // condition gives null.
        return c != null && c[0] instanceof List<?> list ? conditionSources(list) : null;
    }

    @Nullable
    static List<SurfaceRules.ConditionSource> anyOf(SurfaceRules.ConditionSource condition) {
        Object[] c = components(condition, LITHO_ANY_OF, "conditions");
        return c != null && c[0] instanceof List<?> list ? conditionSources(list) : null;
    }

    @Nullable
    static HolderSet<Biome> biomes(SurfaceRules.ConditionSource condition) {
        Object[] c = components(condition, LITHO_BIOME, "biomes");
        return c != null && c[0] instanceof HolderSet<?> set ? (HolderSet<Biome>) set : null;
    }

    /** Returns {@code {min, max}} of the slope threshold. */
    @Nullable
    static int[] slope(SurfaceRules.ConditionSource condition) {
        Object[] c = components(condition, LITHO_SLOPE, "threshold");
        // Both bounds must be boxed Integers, so a range over another number type is refused.
        // Example: a threshold range of 2 to 5 yields {2, 5}.
        if (c == null || !(c[0] instanceof InclusiveRange<?> range)
                || !(range.minInclusive() instanceof Integer min)
                || !(range.maxInclusive() instanceof Integer max)) {
            return null;
        }
        return new int[]{min, max};
    }

    record Config(
            SurfaceRules.RuleSource selected, BooleanSupplier unchanged
    ) {
    }

    // --- Regions Unexplored: the branch is picked from the live config; ---
    // --- `unchanged` reports whether that pick still holds.             ---

    static final String RU_CONFIG =
            "net.regions_unexplored.worldgen.rulesource.ConfigRuleSource";
    private static final String RU_CONFIG_HANDLER =
            "net.regions_unexplored.config.RUConfigHandler";

    @Nullable
    static Config config(SurfaceRules.RuleSource rule) {
        // The three components must be a String key followed by two rule sources, the branches for
        // an enabled and a disabled setting.
        Object[] c = components(rule, RU_CONFIG, "key", "onEnabled", "onDisabled");
        if (c == null || !(c[0] instanceof String key)
                || !(c[1] instanceof SurfaceRules.RuleSource enabled)
                || !(c[2] instanceof SurfaceRules.RuleSource disabled)) {
            return null;
        }
        try {
            // Passing false skips static initialisation. The rule's own class loader is used so
            // the handler class is found where the rule class was loaded.
            Class<?> handler = Class.forName(
                    RU_CONFIG_HANDLER, false, rule.getClass().getClassLoader());
            Field commonField = handler.getField("COMMON");
            Method test = commonField.getType().getMethod("test", String.class);
            // Requiring a primitive boolean return type makes the Boolean cast on the result of
            // invoke hold.
            if (test.getReturnType() != boolean.class) return null;
            boolean value = (Boolean) test.invoke(commonField.get(null), key);
            // The supplier re-reads the static field on every call, so a replaced settings object
            // is seen, and compares against the value captured when the branch was chosen.
            // Example: the branch was chosen with true and test now returns false, so the supplier
            // returns false and the chosen branch is stale. A reflective or runtime failure also
            // reports false.
            BooleanSupplier unchanged = () -> {
                try {
                    return (Boolean) test.invoke(commonField.get(null), key) == value;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return false;
                }
            };
            // Only the branch chosen now is returned, and the other branch is dropped.
            return new Config(value ? enabled : disabled, unchanged);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError is caught as well, because looking up the handler class or its members
            // can fail while linking.
            return null;
        }
    }

    /**
     * Reads the components of a record of exactly the given class whose
     * component names match {@code expected} in order; null otherwise.
     */
    @Nullable
    private static Object[] components(Object rule, String expectedClass, String... expected) {
        Class<?> type = rule.getClass();
        // The test is exact name equality, not assignability. A class with the right name that is
        // not a record is refused, because its components cannot be listed.
        if (!type.getName().equals(expectedClass) || !type.isRecord()) return null;
        RecordComponent[] named = type.getRecordComponents();
        // A count mismatch is refused before anything is read, for example a three-component
        // record checked against the two names expected for a merged rule.
        if (named.length != expected.length) return null;
        Object[] result = new Object[expected.length];
        try {
            for (int i = 0; i < expected.length; i++) {
                if (!named[i].getName().equals(expected[i])) return null;
                Method accessor = named[i].getAccessor();
                // The result of trySetAccessible is not checked. If access stays denied, invoke
                // throws and the catch below turns that into null.
                accessor.trySetAccessible();
                result[i] = accessor.invoke(rule);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return result;
    }

    @Nullable
    private static List<SurfaceRules.RuleSource> ruleSources(List<?> raw) {
        List<SurfaceRules.RuleSource> rules = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof SurfaceRules.RuleSource r) rules.add(r);
            else return null;
        }
        return rules;
    }

    @Nullable
    private static List<SurfaceRules.ConditionSource> conditionSources(List<?> raw) {
        List<SurfaceRules.ConditionSource> conditions = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof SurfaceRules.ConditionSource c) conditions.add(c);
            else return null;
        }
        return conditions;
    }

    // --- Blueprint: merged rule source ---

    static final String BLUEPRINT_MERGED =
            "com.teamabnormals.blueprint.core.registry.BlueprintSurfaceRules"
                    + "$TransientMergedRuleSource";

    // --- Elysium: biome tag condition ---

    static final String ELYSIUM_BIOME_TAG =
            "net.jadenxgamer.elysium_api.api.surface_rules.condition.BiomeTagConditionSource";

    @Nullable
    static TagKey<Biome> biomeTag(SurfaceRules.ConditionSource condition) {
        // The record must have a single component named biomeTag that holds a TagKey.
        Object[] c = components(condition, ELYSIUM_BIOME_TAG, "biomeTag");
        return c != null && c[0] instanceof TagKey<?> tag ? (TagKey<Biome>) tag : null;
    }
}
