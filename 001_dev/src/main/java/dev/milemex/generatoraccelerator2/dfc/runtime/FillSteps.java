package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.beardifier.YungPieces;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseChunkAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves the foreign mixins hooking {@code noise.fillState} and decides per NoiseChunk whether the
 * state step can be applied inline, run through a single recognised handler, or must take the slow path.
 */
public final class FillSteps {

    private FillSteps() {
    }

    /**
     * handler may be null, in which case an acting contributor forces SLOW in plan().
     */
    private record Known(String mixin, Predicate<NoiseChunk> acts, MethodHandle handler) {
    }

    /**
     * No foreign hook on the state step: the caller applies it inline.
     */
    public static final Object INLINE = new Object();
    /**
     * An unknown or unsupported contributor: keep the full callback path.
     */
    public static final Object SLOW = new Object();

    /**
     * allowed() being true is treated as "no foreign hook present".
     */
    private static final HookTargets.Hook STATE = HookTargets.hook("noise.fillState");

    /**
     * null when a contributor can't be handled; otherwise the recognised contributors.
     */
    private static volatile List<Known> known;
    /**
     * Double-checked flag: written after known, so a reader that sees true also sees the resolved
     * list, which may itself be null.
     */
    private static volatile boolean resolved;

    /**
     * irons_spellbooks AquiferHelper.getOrCacheStructures(StructureManager); null when absent → assume it acts.
     */
    private static volatile MethodHandle ironsTracked;
    /**
     * irons_spellbooks ServerConfigs.SPEC.isLoaded().
     */
    private static volatile MethodHandle ironsSpecLoaded;
    /**
     * irons_spellbooks ServerConfigs.AQUIFER_DETECTION.get().
     */
    private static volatile MethodHandle ironsDetection;
    /**
     * Set after the three handles, so readers observing true see their final values; on failure
     * only ironsTracked is cleared.
     */
    private static volatile boolean ironsResolved;

    /**
     * INLINE when no foreign hook is present, the handler of the single acting contributor when there is
     * one, else SLOW.
     */
    public static Object plan(NoiseChunk chunk) {
        if (STATE.allowed()) {
            return INLINE;
        }
        List<Known> k = known();
        if (k == null) {
            return SLOW;
        }
        // More than one acting contributor, or one without a handler, forces SLOW.
        Known acting = null;
        for (Known one : k) {
            if (one.acts().test(chunk)) {
                // A second acting contributor cannot be composed through a single handler, so the
                // full callback path is needed.
                if (acting != null || one.handler() == null) {
                    return SLOW;
                }
                acting = one;
            }
        }
        return acting == null ? INLINE : acting.handler();
    }

    /**
     * Runs the contributor's handler for water and lava states; other states pass through unchanged.
     */
    public static BlockState run(MethodHandle handler, NoiseChunk chunk, BlockState state) {
        // Only fluid states reach the handler; a null state passes through as null.
        if (state != null && (state.is(Blocks.WATER) || state.is(Blocks.LAVA))) {
            CallbackInfoReturnable<BlockState> cir =
                    new CallbackInfoReturnable<>("getInterpolatedState", true, state);
            try {
                handler.invoke(chunk, cir);
            } catch (Throwable t) {
                // Rethrows unchecked so handler failures surface to the caller instead of being
                // swallowed.
                throw Reflect.unchecked(t);
            }
            return cir.getReturnValue();
        }
        return state;
    }

    /**
     * True when no foreign hook is present or every contributor is recognised.
     */
    public static boolean allKnown() {
        return STATE.allowed() || known() != null;
    }

    /**
     * Whether a contributor may act on this chunk; true when unsure.
     */
    public static boolean mayActForGpu(StructureManager structureManager, ChunkPos chunkPos,
                                       DensityFunctions.BeardifierOrMarker beardifier) {
        return mayActForGpu(structureManager, chunkPos, beardifier, false);
    }

    /**
     * {@code yungMaskOnGpu}: the caller handles the yung mask itself, so the yung contributor doesn't count
     * as acting.
     */
    public static boolean mayActForGpu(StructureManager structureManager, ChunkPos chunkPos,
                                       DensityFunctions.BeardifierOrMarker beardifier, boolean yungMaskOnGpu) {
        if (STATE.allowed()) {
            return false; // no contributor → never fires
        }
        List<Known> k = known();
        if (k == null) {
            return true; // unresolved contributor → assume it acts
        }
        for (Known one : k) {
            // Yung counts only when the caller doesn't mask it itself and the beardifier carries
            // pieces; any other known contributor is judged by the irons structure check.
            boolean acts = one.mixin().equals("com.yungnickyoung.minecraft.yungsapi.mixin.NoiseChunkMixin")
                    ? !yungMaskOnGpu && !YungPieces.none(beardifier)
                    : ironsStructures(structureManager, chunkPos);
            if (acts) {
                return true;
            }
        }
        return false;
    }

    private static boolean ironsStructures(StructureManager structures, ChunkPos chunk) {
        if (!ironsResolved) {
            synchronized (FillSteps.class) {
                if (!ironsResolved) {
                    try {
                        ClassLoader cl = FillSteps.class.getClassLoader();
                        Class<?> helper = Class.forName("io.redspace.ironsspellbooks.worldgen.AquiferHelper",
                                true, cl);
                        ironsTracked = MethodHandles.publicLookup().unreflect(
                                helper.getMethod("getOrCacheStructures", StructureManager.class));
                        Class<?> cfg = Class.forName("io.redspace.ironsspellbooks.config.ServerConfigs",
                                true, cl);
                        Object spec = cfg.getField("SPEC").get(null);
                        Object perf = cfg.getField("AQUIFER_DETECTION").get(null);
                        ironsSpecLoaded = MethodHandles.publicLookup().unreflect(
                                spec.getClass().getMethod("isLoaded")).bindTo(spec);
                        ironsDetection = MethodHandles.publicLookup().unreflect(
                                perf.getClass().getMethod("get")).bindTo(perf);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        // Resetting only ironsTracked is enough: the other handles are consulted
                        // only when it is non-null.
                        ironsTracked = null; // absent/renamed → conservative bypass
                    }
                    // Marked resolved even after failure, so lookup is attempted once per JVM.
                    ironsResolved = true;
                }
            }
        }
        MethodHandle tracked = ironsTracked;
        if (tracked == null) {
            return true;
        }
        try {
            // Loaded config with aquifer detection off → nothing to act on.
            if ((boolean) ironsSpecLoaded.invoke() && !Boolean.TRUE.equals(ironsDetection.invoke())) {
                return false;
            }
            @SuppressWarnings("unchecked") Set<Object> set = (Set<Object>) tracked.invoke(structures);
            // Acts when any tracked structure starts in this chunk.
            return !structures.startsForStructure(chunk, set::contains).isEmpty();
        } catch (Throwable t) {
            return true; // invocation trouble → conservative bypass
        }
    }

    private static List<Known> known() {
        if (!resolved) {
            synchronized (FillSteps.class) {
                if (!resolved) {
                    // Any unrecognised foreign mixin makes resolve return null, pinning the whole
                    // step to SLOW.
                    known = resolve(HookTargets.foreign("noise.fillState"));
                    resolved = true;
                }
            }
        }
        return known;
    }

    private static List<Known> resolve(List<String> foreignSpi) {
        List<Known> out = new ArrayList<>();
        for (String mixin : foreignSpi) {
            if (mixin.equals("com.yungnickyoung.minecraft.yungsapi.mixin.NoiseChunkMixin")) {
                // Acts when the chunk's beardifier carries yung pieces.
                out.add(new Known(mixin,
                        cn -> !YungPieces.none(((NoiseChunkAccessor) cn).ga2$beardifier()),
                        handler("$yungsapi_dontFillMarkedPositions")));
            } else if (mixin.equals("io.redspace.ironsspellbooks.mixin.NoiseChunkMixin")) {
                // Acts when the chunk's aquifer status is non-null; a missing getter leaves it unresolved.
                MethodHandle status = getter("irons_spellbooks$getAquifierStatus");
                if (status == null) {
                    // Without the status getter the irons predicate can't be evaluated, so the
                    // whole list is abandoned.
                    return null;
                }
                out.add(new Known(mixin, cn -> {
                    try {
                        return status.invoke((NoiseChunk) cn) != null;
                    } catch (Throwable t) {
                        return true; // invocation trouble → assume it acts
                    }
                }, handler("irons_spellbooks$cancelAquifierGeneration")));
            } else {
                // Unknown contributor: null, not a partial list, so nothing is inlined around it.
                return null;
            }
        }
        return out;
    }

    /**
     * Merged mixin handler {@code (NoiseChunk, CallbackInfoReturnable) void} found by name suffix.
     */
    private static MethodHandle handler(String suffix) {
        return Reflect.mergedMethod(NoiseChunk.class, suffix, false,
                void.class, CallbackInfoReturnable.class);
    }

    /**
     * Zero-argument, non-void method declared on NoiseChunk with the given name; null if absent or
     * inaccessible.
     */
    private static MethodHandle getter(String unmangledName) {
        for (Method m : Reflect.declaredMethods(NoiseChunk.class)) {
            if (m.getName().equals(unmangledName) && m.getParameterCount() == 0
                    && m.getReturnType() != void.class) {
                try {
                    // Mixin-added members may be private; failing this returns null rather than
                    // throwing.
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
