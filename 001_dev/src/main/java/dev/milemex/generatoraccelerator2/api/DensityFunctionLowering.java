package dev.milemex.generatoraccelerator2.api;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Extension point: teach GA2 how a custom {@link DensityFunction} lowers to a GA2 IR {@link Node}.
 *
 * <p>Register a lowerer for the function's runtime class; {@link #find} also walks the
 * superclass chain, so a registration on a superclass reaches its subclasses.
 */
@FunctionalInterface
public interface DensityFunctionLowering {

    /**
     * The lowering context: while translating the function you register for, recursively lower
     * its inputs and intern any noise it samples. GA2 builds it and passes it to
     * {@link #lower(DensityFunction, Context)}.
     */
    interface Context {
        /** Lower a child {@link DensityFunction}. */
        Node lower(DensityFunction densityFunction);
        /** Intern a vanilla noise and return its ordinal. */
        int noiseSpec(DensityFunction.NoiseHolder noise);
        /** Intern a node; returns the node for convenience. */
        <N extends Node> N intern(N node);

        /** Give a human-readable reason for declining. Ignored by default. */
        default void decline(String reason) {}
    }

    /** Lower {@code df} to a GA2 {@link Node}. */
    Node lower(DensityFunction df, Context dispatch);

    // -------------------------------------------------------------- registry

    /** Registered lowerers, keyed by density function class. */
    Map<Class<?>, DensityFunctionLowering> REGISTRY = new ConcurrentHashMap<>();

    /** Register a lowerer for the runtime class {@code type}. */
    static void register(Class<? extends DensityFunction> type, DensityFunctionLowering lowering) {
        // A later registration for the same class replaces the earlier one.
        REGISTRY.put(type, lowering);
    }

    /**
     * The most-specific registered lowerer for a runtime class {@code c}: walks {@code c}, then
     * its superclass chain up to (not including) {@code Object}. Null if none is registered.
     */
    static DensityFunctionLowering find(Class<?> c) {
        // Only superclasses are walked, not interfaces. E.g. registering on A, with C extends B
        // extends A, finds A's lowerer for C after misses on C and B.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            DensityFunctionLowering l = REGISTRY.get(k);
            if (l != null) return l;
        }
        // Also reached for a null class or Object.class itself, since the loop body never runs.
        return null;
    }
}
