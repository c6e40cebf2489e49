/*
 * Works out which TemplatePlacement kind Lithostitched's structure processors have, and registers
 * that classifier only after comparing each listed method's code fingerprint against a stored
 * value. classify keeps only classes under the processor package. It routes unbound references to
 * a registry lookup cached per processor list, and caches every other verdict per processor
 * instance. verdict switches on the class name and reads delegate fields by reflection. For nested
 * processor lists it folds their kinds through lists and all, which hand each nested processor
 * back to TemplatePlacement.kind. A null at any step passes upward and means no verdict.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched;

import com.google.common.collect.MapMaker;
import com.mojang.datafixers.util.Either;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/**
 * Classifies Lithostitched's structure processors for {@link TemplatePlacement}.
 *
 * <p>The classifier is only registered when every method listed in {@code KNOWN}
 * still has the expected fingerprint; otherwise Lithostitched's processors keep
 * their placements whole. Block swaps and set-block processors are plain;
 * condition, reference, random and unbound-reference processors take the
 * verdict of the processor lists they delegate to.
 */
public final class LithostitchedProcessors {

    /**
     * Package prefix shared by the processor classes below; classify uses it as a cheap filter
     * before any lookup or switch.
     */
    private static final String PROCESSOR = "dev.worldgen.lithostitched.impl.worldgen.processor.";
    private static final String BLOCK_SWAP = PROCESSOR + "BlockSwapStructureProcessor";
    private static final String SET_BLOCK = PROCESSOR + "SetBlockProcessor";
    private static final String CONDITION = PROCESSOR + "ConditionProcessor";
    private static final String REFERENCE = PROCESSOR + "ReferenceStructureProcessor";
    private static final String APPLY_RANDOM = PROCESSOR + "ApplyRandomStructureProcessor";
    private static final String UNBOUND = PROCESSOR + "UnboundReferenceProcessor";

    /**
     * Used only as a fingerprint owner in KNOWN.
     */
    private static final String RANDOM_SETTINGS = "dev.worldgen.lithostitched.api.worldgen.processor.RandomSettings";

    /**
     * Ends with a dot so that knownCondition can strip it and switch on the bare class name, for
     * example "AllOf".
     */
    private static final String CONDITIONS =
            "dev.worldgen.lithostitched.worldgen.processor.condition.";
    /**
     * Owner class passed to Reflect.field when reading the "set" field of an apply-random
     * processor's weighted list.
     */
    private static final String WEIGHTED_SET = "dev.worldgen.lithostitched.api.util.WeightedHolderSet";

    private LithostitchedProcessors() {}

    /** The methods this type vouches for. Any other fingerprint means: don't. */
    private static final List<Known> KNOWN = List.of(
            new Known(BLOCK_SWAP, "processBlock", "0c4d532a07d40539"),
            new Known(SET_BLOCK, "processBlock", "78b6bba09f91702e"),
            new Known(SET_BLOCK, "withState", "8673b2cd93f86c94"),
            new Known(CONDITION, "processBlock", "8d4b39a8ccbf68e2"),
            new Known(APPLY_RANDOM, "processBlock", "73916d2d4ed64dae"),
            new Known(REFERENCE, "processBlock", "b180ab901292f319"),
            new Known(UNBOUND, "processBlock", "00713b662c1aeccd"),
            // The integration surface the verdicts sit on: none may move unnoticed.
            new Known("dev.worldgen.lithostitched.Lithostitched", "registry", "d2e1b1e8587ec439"),
            new Known(RANDOM_SETTINGS, "create", "0737621aa79b6dc7"),
            new Known(CONDITIONS + "AllOf", "test", "776a5e738a96f079"),
            new Known(CONDITIONS + "AnyOf", "test", "f48f263e69d1021a"),
            new Known(CONDITIONS + "Not", "test", "1bfa1444c1d712df"),
            new Known(CONDITIONS + "RandomChance", "test", "c25f80c73046af27"),
            new Known(CONDITIONS + "True", "test", "750102bdd7ce163c"),
            new Known(CONDITIONS + "MatchingBlocks", "test", "9eb290b781fc5f4b"),
            new Known(CONDITIONS + "Position", "test", "cbe2bd1f46bb366b"));

    /**
     * One owner class, method name and expected fingerprint, compared as plain strings in
     * register.
     */
    private record Known(String owner, String method, String fingerprint) {}

    /** Cached verdicts per processor instance. */
    private static final ConcurrentMap<StructureProcessor, Object> VERDICTS =
            new MapMaker().weakKeys().makeMap();
    /**
     * MapMaker maps reject null values, so a null verdict is stored as this sentinel and cached
     * instead of being recomputed on every call.
     */
    private static final Object UNKNOWN = new Object();

    /** Cached verdicts per processor list, for unbound references. */
    private static final ConcurrentMap<StructureProcessorList, Object> LIST_VERDICTS =
            new MapMaker().weakKeys().makeMap();

    /**
     * Checks every entry in order and returns at the first mismatch, so the classifier is added
     * either with all fingerprints matching or not at all.
     */
    public static void register() {
        for (Known k : KNOWN) {
            String got = CodeShape.fingerprint(CodeShape.method(CodeShape.classNode(k.owner()), k.method(), null));
            if (!got.equals(k.fingerprint())) {
                Ga2Log.get("Compat").info(
                        "{}.{}: unknown code ({}) -> Lithostitched's processors keep their placements whole",
                        k.owner(), k.method(), got);
                return;
            }
        }
        TemplatePlacement.addClassifier(LithostitchedProcessors::classify);
    }

    /**
     * Answers null for processors outside the package, so other classifiers or the default can
     * decide them. Unbound references skip the instance cache because their verdict comes from
     * registry contents.
     */
    private static @Nullable TemplatePlacement.Kind classify(StructureProcessor processor, RegistryAccess registries) {
        String name = processor.getClass().getName();
        if (!name.startsWith(PROCESSOR)) {
            return null;
        }
        if (name.equals(UNBOUND)) {
            return unbound(processor, registries);
        }
        Object v = VERDICTS.get(processor);
        if (v == null) {
            // Two threads may both miss and compute here; both store the same verdict for the same
            // processor.
            TemplatePlacement.Kind kind = verdict(processor, registries);
            v = kind == null ? UNKNOWN : kind;
            VERDICTS.put(processor, v);
        }
        return v == UNKNOWN ? null : (TemplatePlacement.Kind) v;
    }

    private static @Nullable TemplatePlacement.Kind verdict(StructureProcessor processor, RegistryAccess registries) {
        String name = processor.getClass().getName();
        return switch (name) {
            // Block swaps and set-block processors are plain without inspecting their fields.
            case BLOCK_SWAP, SET_BLOCK -> TemplatePlacement.PLAIN;

            case CONDITION -> {
                // Only condition types known here are trusted.
                if (!knownCondition(Reflect.field(processor, CONDITION, "condition"))) {
                    yield null;
                }
                // It runs one of the two lists, so the verdict combines both.
                TemplatePlacement.Kind then = all(Reflect.field(processor, CONDITION, "thenRun"), registries);
                TemplatePlacement.Kind otherwise = all(Reflect.field(processor, CONDITION, "elseRun"), registries);
                yield then == null || otherwise == null ? null : then.and(otherwise);
            }

            // The field is expected to hold an iterable of processor-list holders; anything else
            // makes lists return null.
            case REFERENCE -> lists(Reflect.field(processor, REFERENCE, "processorLists"), registries);

            case APPLY_RANDOM -> {
                // A missing weighted list gives a null set, which fails the Either test below and
                // yields null.
                Object weighted = Reflect.field(processor, APPLY_RANDOM, "processorLists");
                Object set = weighted == null ? null : Reflect.field(weighted, WEIGHTED_SET, "set");
                if (!(set instanceof Either<?, ?> either)) {
                    yield null;
                }
                // The left side is a set of processor-list holders, handed straight to lists.
                Optional<?> left = either.left();
                if (left.isPresent()) {
                    yield lists(left.get(), registries);
                }
                // An inline weighted list: unwrap its entries to their holders.
                var right = either.right();
                List<Object> holders = new ArrayList<>();
                try {
                    // orElseThrow throws when the right side is empty too; that exception, and any
                    // failing reflective unwrap or value call, is caught and yields null.
                    Object list = right.orElseThrow();
                    for (Object w : (List<?>) list.getClass().getMethod("unwrap").invoke(list)) {
                        holders.add(w.getClass().getMethod("value").invoke(w));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    yield null;
                }
                yield lists(holders, registries);
            }

            default -> null;
        };
    }

    /**
     * Missing or empty lists give NO_OP here, while all gives PLAIN for an empty list; the two
     * empty cases are classified differently.
     */
    private static @Nullable TemplatePlacement.Kind unbound(StructureProcessor processor, RegistryAccess registries) {
        if (!(Reflect.field(processor, UNBOUND, "name") instanceof ResourceKey<?> key)) {
            return null;
        }
        var list = registries.lookupOrThrow(Registries.PROCESSOR_LIST).getOptional(key.identifier());
        if (list.isEmpty() || list.get().list().isEmpty()) {
            // A missing or empty list changes nothing.
            return TemplatePlacement.NO_OP;
        }
        // Cached per list object, so unbound processors naming the same list share one
        // computation; weak keys let a replaced list's entry be collected.
        Object v = LIST_VERDICTS.get(list.get());
        if (v == null) {
            TemplatePlacement.Kind kind = all(list.get().list(), registries);
            v = kind == null ? UNKNOWN : kind;
            LIST_VERDICTS.put(list.get(), v);
        }
        return v == UNKNOWN ? null : (TemplatePlacement.Kind) v;
    }

    /**
     * Folds with Kind.and starting from PLAIN, so an empty iterable yields PLAIN. Any element that
     * is not a holder of a StructureProcessorList, or any list without a verdict, makes the whole
     * result null.
     */
    private static @Nullable TemplatePlacement.Kind lists(@Nullable Object holders, RegistryAccess registries) {
        if (!(holders instanceof Iterable<?> each)) {
            return null;
        }
        TemplatePlacement.Kind kind = TemplatePlacement.PLAIN;
        for (Object h : each) {
            if (!(h instanceof Holder<?> holder) || !(holder.value() instanceof StructureProcessorList list)) {
                return null;
            }
            TemplatePlacement.Kind k = all(list.list(), registries);
            if (k == null) {
                return null;
            }
            kind = kind.and(k);
        }
        return kind;
    }

    /**
     * Same fold over single processors, each classified through TemplatePlacement.kind. Nested
     * Lithostitched processors therefore come back through classify and its cache.
     */
    private static @Nullable TemplatePlacement.Kind all(@Nullable Object processors, RegistryAccess registries) {
        if (!(processors instanceof List<?> list)) {
            return null;
        }
        TemplatePlacement.Kind kind = TemplatePlacement.PLAIN;
        for (Object p : list) {
            TemplatePlacement.Kind k = p instanceof StructureProcessor sp
                    ? TemplatePlacement.kind(sp, registries) : null;
            if (k == null) {
                return null;
            }
            kind = kind.and(k);
        }
        return kind;
    }

    /**
     * Walks a Lithostitched processor condition tree. Only the condition types
     * listed here are accepted; an unknown shape answers false and the structure
     * stays whole.
     */
    private static boolean knownCondition(@Nullable Object condition) {
        // A missing condition field counts as unknown.
        if (condition == null) {
            return false;
        }
        String name = condition.getClass().getName();
        if (!name.startsWith(CONDITIONS)) {
            return false;
        }
        // For example, the class name CONDITIONS + "Not" becomes "Not". A class in a deeper
        // subpackage keeps a dotted remainder and falls to default.
        return switch (name.substring(CONDITIONS.length())) {
            case "AllOf", "AnyOf" -> {
                // The condition's own class name serves as the owner for the field read.
                if (!(Reflect.field(condition, name, "conditions") instanceof List<?> parts)) {
                    yield false;
                }
                for (Object part : parts) {
                    // Each child must be known; an empty list passes, since the loop never yields
                    // false.
                    if (!knownCondition(part)) {
                        yield false;
                    }
                }
                yield true;
            }
            // Not is accepted only if its single inner condition is.
            case "Not" -> knownCondition(Reflect.field(condition, name, "condition"));
            case "True", "RandomChance", "MatchingBlocks" -> true;
            // Only vanilla predicates are trusted.
            case "Position" -> {
                Object predicate = Reflect.field(condition, name, "predicate");
                // A null predicate, or one whose class is outside the net.minecraft package, is
                // rejected.
                yield predicate != null && predicate.getClass().getName().startsWith("net.minecraft.");
            }
            default -> false;
        };
    }
}
