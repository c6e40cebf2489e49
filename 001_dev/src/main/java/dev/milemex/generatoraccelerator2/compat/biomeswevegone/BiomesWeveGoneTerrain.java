package dev.milemex.generatoraccelerator2.compat.biomeswevegone;

import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceSpec;
import dev.milemex.generatoraccelerator2.scheduling.StepHandlers;
import dev.milemex.generatoraccelerator2.surface.NoiseBiomeMemo;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Biomes We've Gone compatibility for terrain generation. Registers BWG's
 * {@code ChunkStatusTasksMixin.injectExtensions} as a {@link StepHandlers} handler, run inside a
 * {@link NoiseBiomeMemo}, and declares the BWG biomes whose surfaces that step writes.
 *
 * <p>The handler is only offered when the striped lock around
 * {@code ChunkAccess.getHeight(ChunkGenerator, ...)} was merged into {@code ChunkAccess}
 * (see {@link #heightsLocked}).
 */
public final class BiomesWeveGoneTerrain {
    private BiomesWeveGoneTerrain() {}

    public static void register() {
        StepHandlers.register(
                "net.potionstudios.biomeswevegone.mixin.ChunkStatusTasksMixin", BiomesWeveGoneTerrain::handlers);
        // Biomes whose surfaces are written by BWG's step mixin.
        SurfaceSpec.declareStepWriter("net.potionstudios.biomeswevegone.mixin.ChunkStatusTasksMixin",
                Set.of(biome("crag_gardens"), biome("basalt_barrera")));
    }

    private static ResourceKey<Biome> biome(String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("biomeswevegone", path));
    }

    /**
     * Throws rather than returning an empty list when the height lock is missing, so the handler
     * is never offered without the lock that serializes getHeight on each chunk.
     */
    private static List<StepHandlers.Handler> handlers() throws ReflectiveOperationException {
        if (!heightsLocked()) {
            throw new NoSuchMethodException(
                    "the lock of ChunkAccess.getHeight(ChunkGenerator, ...) is not in place");
        }
        // The parameter types must match BWG's injectExtensions signature exactly, or the lookup
        // fails with a reflective exception.
        MethodHandle extensions = StepHandlers.staticHandler("injectExtensions",
                WorldGenContext.class, ChunkStep.class,
                StaticCache2D.class, ChunkAccess.class, CallbackInfoReturnable.class,
                ServerLevel.class, WorldGenRegion.class);
        return List.of(new StepHandlers.Handler() {
            @Override public String handler() { return "injectExtensions"; }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override public void run(StepHandlers.Frame f) throws Throwable {
                // A fresh callback per run; its value is never read here, since the handler only
                // needs the side effects of the injected step.
                CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir =
                        new CallbackInfoReturnable<>("generateSurface", false);
                // The memo stays open only for the duration of the step, so memoized noise biomes
                // do not outlive one chunk's invocation.
                try (NoiseBiomeMemo ignored = NoiseBiomeMemo.open()) {
                    extensions.invoke((WorldGenContext) f.ctx(), (ChunkStep) f.step(),
                            (StaticCache2D) f.cache(), (ChunkAccess) f.chunk(), cir,
                            (ServerLevel) f.level(), (WorldGenRegion) f.region());
                }
            }
        });
    }

    /**
     * Whether {@code ChunkAccessHeightsMixin}'s {@code ga2$lockedGeneratorHeight} wrapper was
     * merged into {@code ChunkAccess}.
     */
    private static boolean heightsLocked() {
        try {
            // Mixin-merged handler methods carry a generated prefix, so the match is on the suffix
            // rather than the exact name.
            for (Method m : ChunkAccess.class.getDeclaredMethods()) {
                if (m.getName().endsWith("$ga2$lockedGeneratorHeight")) return true;
            }
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** The striped locks guarding {@code ChunkAccess.getHeight} per instance. */
    private static final Object[] HEIGHT_LOCKS = new Object[64];

    static {
        for (int i = 0; i < HEIGHT_LOCKS.length; i++) HEIGHT_LOCKS[i] = new Object();
    }

    /** The lock stripe for {@code instance}. */
    public static Object heightLock(Object instance) {
        // Identity hash, so the stripe follows the object itself and never an overridden hashCode.
        // Folding the high bits into the low bits spreads hashes across the 64 stripes; for
        // example h = 0x00010000 gives 0x00010001, which lands in stripe 1 and not stripe 0.
        int h = System.identityHashCode(instance);
        return HEIGHT_LOCKS[(h ^ (h >>> 16)) & (HEIGHT_LOCKS.length - 1)];
    }
}
