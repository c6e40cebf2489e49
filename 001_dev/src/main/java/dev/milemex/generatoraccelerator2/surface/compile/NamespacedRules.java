/*
 * Unpacks a namespaced wrapper rule source from another mod into its base rule and its map of
 * keyed rule sources. It checks the runtime class name, the two record components and a nested
 * record of the expected shape, all by reflection. A shape mismatch returns null silently, while a
 * reflective failure during reading is logged as a warning and also returns null.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.slf4j.Logger;

/**
 * TerraBlender's namespacing wrapper — record-shape matched by name only,
 * so TerraBlender is not needed at compile time.
 */
final class NamespacedRules {
    private NamespacedRules() {
    }

    private static final Logger LOGGER = Ga2Log.get("Surface");

    static final String CLASS_NAME =
            "terrablender.worldgen.surface.NamespacedSurfaceRuleSource";

    record Parts(
            SurfaceRules.RuleSource base, Map<String, SurfaceRules.RuleSource> sources
    ) {
    }

    /**
     * Shape {@code NamespacedSurfaceRuleSource(base, sources)} with a nested
     * record {@code NamespacedRule(context, baseRule, rules)}; any other
     * shape is refused (null).
     */
    @Nullable
    static Parts of(SurfaceRules.RuleSource rule) {
        Class<?> type = rule.getClass();
        // A class with the right name that is not a record is refused before any component lookup.
        if (!type.getName().equals(CLASS_NAME) || !type.isRecord()) return null;
        try {
            RecordComponent[] named = type.getRecordComponents();
            // The nested record check runs before any accessor is invoked, so a wrong inner layout
            // is refused without reading any values.
            if (named.length != 2
                    || !named[0].getName().equals("base")
                    || !named[1].getName().equals("sources")
                    || !hasNamespacedRule(type)) {
                return null;
            }
            Method base = named[0].getAccessor();
            Method sources = named[1].getAccessor();
            base.trySetAccessible();
            sources.trySetAccessible();
            Object baseValue = base.invoke(rule);
            Object sourcesValue = sources.invoke(rule);
            if (!(baseValue instanceof SurfaceRules.RuleSource baseRule)
                    || !(sourcesValue instanceof Map<?, ?> raw)) {
                return null;
            }
            // Parts only ever holds a map whose entries are all String -> RuleSource.
            for (var e : raw.entrySet()) {
                if (!(e.getKey() instanceof String)
                        || !(e.getValue() instanceof SurfaceRules.RuleSource)) {
                    return null;
                }
            }
            // The unchecked cast is backed by the loop above. The map is the object the accessor
            // returned, cast in place, not a copy.
            @SuppressWarnings("unchecked")
            Map<String, SurfaceRules.RuleSource> typed = (Map<String, SurfaceRules.RuleSource>) raw;
            return new Parts(baseRule, typed);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only exceptions reach this log. A shape mismatch returns null without logging.
            LOGGER.warn("TerraBlender namespaced surface rule unreadable -> TerraBlender rule objects", e);
            return null;
        }
    }

    private static boolean hasNamespacedRule(Class<?> owner) {
        // Scans the declared nested classes and decides on the first record named NamespacedRule,
        // returning whether its three components match. If no such record exists, the answer is
        // false.
        for (Class<?> child : owner.getDeclaredClasses()) {
            if (!child.getSimpleName().equals("NamespacedRule") || !child.isRecord()) continue;
            RecordComponent[] named = child.getRecordComponents();
            return named.length == 3
                    && named[0].getName().equals("context")
                    && named[1].getName().equals("baseRule")
                    && named[2].getName().equals("rules");
        }
        return false;
    }
}
