package dev.milemex.generatoraccelerator2.features.modded;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Profiles each modded feature class once and decides how its placements may run: in parallel,
 * serialized on one lock, serialized until a seeded cache is made, or in parallel on per-thread
 * copies.
 */
public final class ModdedFeatures {
    private ModdedFeatures() {}

    private static final Logger LOGGER = Ga2Log.get("Features");

    /** Scan results for one modded feature class. */
    public record Profile(String type,
                          String module,
                          @Nullable String sharedState,
                          /** null: placements may run in parallel; otherwise {@link #SHARED_LOCK} */
                          @Nullable Object lock,
                          /** non-null: the shared state is a listed seeded cache, see {@link SeededStatics} */
                          @Nullable SeededStatics.Init init,
                          /** the shared state is assigned anew in every placement, so placements
                           *  may run on per-thread copies */
                          boolean copies,
                          LongAdder placements) {}

    /** the one lock every serialized placement of every feature class shares */
    private static final Object SHARED_LOCK = new Object();

    /** placement counts by class name */
    private static final Map<String, LongAdder> PLACEMENTS = new ConcurrentHashMap<>();

    /** the profiles handed out so far, by class name */
    private static final Map<String, Profile> SEEN = new ConcurrentHashMap<>();

    /** scanned lazily, one class at a time */
    private static final ClassValue<Profile> PROFILES = new ClassValue<>() {
        @Override
        protected Profile computeValue(Class<?> type) {
            // vanilla classes are never profiled
            if (type.getName().startsWith("net.minecraft.")) return null;
            // ClassValue caches the result per class, including a null, so vanilla classes are
            // checked by name on every lookup but never scanned.
            return profile(type);
        }
    };

    /** null for vanilla classes */
    @Nullable
    public static Profile of(Class<?> type) {
        return PROFILES.get(type);
    }

    private static Profile profile(Class<?> type) {
        // An unnamed module, such as the classpath, is labelled by package name so the report
        // still groups classes meaningfully.
        String module = type.getModule().isNamed()
                ? type.getModule().getName()
                : type.getPackageName();
        String shared = null;
        // With scanning off, shared stays null, so every modded class is treated as parallel.
        if (FeaturesConfig.scanModdedFeatures()) {
            try {
                shared = FeatureSafetyScan.sharedState(type);
            } catch (Throwable t) {
                // a check that cannot run counts as shared state found
                shared = "its code could not be checked (" + t + ")";
            }
        }
        // shared state found in a listed seeded class: rescan without its listed
        // fields, and if nothing else is shared, serialize only until initialized
        SeededStatics.Init init = null;
        // The rescan only runs for classes listed in SeededStatics; any other class with shared
        // state skips straight to the copies check.
        if (shared != null && !SeededStatics.fields(type).isEmpty()) {
            try {
                // The listed fields are passed as exclusions; any state still reported means the
                // seeded path cannot cover the class and init stays null.
                if (FeatureSafetyScan.sharedState(type, false, FeatureSafetyScan.MAX_METHODS, false,
                        SeededStatics.fields(type)) == null) {
                    init = SeededStatics.init(type);
                }
            } catch (Throwable t) {
                // a failed rescan keeps it serialized
                init = null;
            }
        }
        boolean copies = false;
        // The copies check runs only when the class is serialized by plain shared state, never for
        // seeded ones.
        if (shared != null && init == null && FeaturesConfig.scanModdedFeatures()) {
            try {
                // state assigned anew in every placement can live on per-thread copies
                copies = FeatureSafetyScan.perPlacementState(type);
            } catch (Throwable t) {
                copies = false;
            }
        }
        // A single lock for all classes, not one per class, also serializes two different classes
        // that may share state with each other.
        Object lock = shared == null ? null : SHARED_LOCK;

        // The counter comes from PLACEMENTS, so a class profiled again through another class
        // loader under the same name keeps one count.
        Profile p = new Profile(type.getName(), module, shared, lock, init, copies,
                PLACEMENTS.computeIfAbsent(type.getName(), k -> new LongAdder()));
        // SEEN holds only the latest profile per name and feeds report().
        SEEN.put(type.getName(), p);
        if (shared != null && init != null) {
            LOGGER.info("feature {} ({}): {} (seeded) -> serialized until initialized",
                    type.getName(), module, shared);
        } else if (copies) {
            LOGGER.info("feature {} ({}): {}, assigned anew in every placement -> "
                            + "parallel on per-thread copies", type.getName(), module, shared);
        } else if (shared != null) {
            LOGGER.info("feature {} ({}): {} -> serialized", type.getName(), module, shared);
        } else {
            LOGGER.debug("feature {} ({}): no shared state -> parallel", type.getName(), module);
        }
        return p;
    }

    public static void placed(Profile profile) {
        profile.placements().increment();
    }

    /** per-feature verdict for the vanilla fast path, keyed by the vanilla class it
     *  extends: true when this feature overrides no vanilla method */
    private static final Map<Class<?>, ClassValue<Boolean>> ELIGIBLE = new ConcurrentHashMap<>();

    /** whether {@code type} may take the fast path of {@code vanilla}: always for vanilla
     *  itself, and for a modded subclass only with modded fast paths enabled and only when
     *  nothing it declares overrides a method of {@code vanilla} or its superclasses. */
    public static boolean fastPath(Class<?> type, Class<?> vanilla) {
        if (type == vanilla) return true;
        if (!FeaturesConfig.moddedFastPaths()) return false;
        // One ClassValue per vanilla base, because the same modded class may be checked against
        // different bases.
        return ELIGIBLE.computeIfAbsent(vanilla, v -> new ClassValue<>() {
                    @Override
                    protected Boolean computeValue(Class<?> t) {
                        boolean ok = keepsVanillaMethods(t, v);
                        if (ok) LOGGER.info("feature {}: all {} methods vanilla -> fast path",
                                t.getName(), v.getSimpleName());
                        return ok;
                    }
                })
                .get(type);
    }

    /** true when nothing non-static, non-private and non-synthetic declared between
     *  {@code type} and {@code vanilla} overrides a method of {@code vanilla} or its
     *  superclasses. A class that cannot be linked is not eligible. */
    private static boolean keepsVanillaMethods(Class<?> type, Class<?> vanilla) {
        // A type that does not extend vanilla would never reach vanilla in the superclass loop, so
        // it is rejected first.
        if (!vanilla.isAssignableFrom(type)) return false;
        try {
            for (Class<?> c = type; c != vanilla; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    int mod = m.getModifiers();
                    // Static, private and synthetic methods cannot override, and bridge methods
                    // are synthetic, so only real overrides count.
                    if (Modifier.isStatic(mod) || Modifier.isPrivate(mod) || m.isSynthetic()) {
                        continue;
                    }
                    if (declaredAbove(m, vanilla)) return false;
                }
            }
            return true;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** whether a non-static, non-private method with {@code m}'s signature is declared in
     *  [vanilla, Object) */
    private static boolean declaredAbove(Method m, Class<?> vanilla) {
        for (Class<?> c = vanilla; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // Matches by name and exact parameter types, so an overload with different
                // parameters is not counted as an override.
                Method v = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
                // A static or private method of the same signature above is not overridden, so the
                // search continues further up.
                if (Modifier.isStatic(v.getModifiers()) || Modifier.isPrivate(v.getModifiers())) {
                    continue;
                }
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    /** human-readable dump: every scanned class with its placement count */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        List<Profile> profiles = new ArrayList<>(SEEN.values());
        profiles.sort(Comparator.comparing(Profile::module).thenComparing(Profile::type));
        long shared = profiles.stream()
                .filter(p -> p.sharedState() != null && !p.copies()).count();
        long copied = profiles.stream().filter(Profile::copies).count();
        out.add("modded features placed: " + profiles.size() + " classes, "
                + shared + " of them one placement at a time, "
                + copied + " on per-thread copies (" + FeatureCopies.MADE.sum() + " copies)"
                + (FeaturesConfig.scanModdedFeatures() ? "" : " (scan off in config)"));
        for (Profile p : profiles) {
            LongAdder n = PLACEMENTS.get(p.type());
            out.add("  " + p.module() + " "
                    + p.type().substring(p.type().lastIndexOf('.') + 1) + ": "
                    + (n == null ? 0 : n.sum()) + " placements, "
                    + (p.sharedState() == null ? "parallel"
                       : p.copies() ? "parallel on per-thread copies: " + p.sharedState()
                       : "one at a time: " + p.sharedState()));
        }
        return out;
    }
}
