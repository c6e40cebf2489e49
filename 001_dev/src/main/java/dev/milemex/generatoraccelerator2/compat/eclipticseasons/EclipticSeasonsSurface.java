/*
 * Runs Ecliptic Seasons' three surface handlers (init, per column, end) inside GA2's own column
 * loop through ColumnHooks, so the mod still records each chunk's biome map. register files the
 * hook factory under the mixin's class name. It also makes the GPU surface adapter's readiness
 * depend on whether ColumnHooks reports that same mixin ready. Every hook fetches one Shared
 * object from the frame, so all three handlers of a frame see the same map, count and signal
 * references. That lets values set in one call be read by the later calls.
 */
package dev.milemex.generatoraccelerator2.compat.eclipticseasons;

import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class EclipticSeasonsSurface {

    private EclipticSeasonsSurface() {}

    // Key under which the three hooks keep their shared state on the frame.
    private static final Object SHARED = new Object();

    /**
     * The GPU adapter's supplier asks ColumnHooks each time rather than caching an answer. This
     * lets the GPU path follow whether the column hooks for this mixin could be built.
     */
    public static void register() {
        ColumnHooks.register(EclipticSeasonsMixins.SURFACE, EclipticSeasonsSurface::hooks);
        CompatAdapters.register("gpu.surface", EclipticSeasonsMixins.SURFACE,
                () -> ColumnHooks.ready(EclipticSeasonsMixins.SURFACE));
    }

    /**
     * These three references are passed to the handlers where the mixin declares its LocalRef and
     * two LocalIntRef locals, always in the order map, count, signal.
     */
    private record Shared(ColumnHooks.Ref<int[]> map, ColumnHooks.IntRef count,
                          ColumnHooks.IntRef signal) {}

    /**
     * Creates the Shared object lazily under the SHARED key on the frame's map, so whichever hook
     * runs first on a frame makes it and later hooks reuse it. A new frame starts with fresh,
     * empty references.
     */
    private static Shared shared(ColumnHooks.Frame f) {
        Object s = f.shared.get(SHARED);
        if (s == null) {
            s = new Shared(new ColumnHooks.Ref<>(), new ColumnHooks.IntRef(), new ColumnHooks.IntRef());
            f.shared.put(SHARED, s);
        }
        return (Shared) s;
    }

    /**
     * Looks up the three handlers by name with their own extra parameter types. Only the
     * per-column handler takes the column's biome holder and position. A missing handler throws
     * ReflectiveOperationException and no hooks are returned.
     */
    private static List<ColumnHooks.Hook> hooks() throws ReflectiveOperationException {
        MethodHandle init = ColumnHooks.handler(
                "eclipticseasons$buildSurface_cacheBiome_init", void.class,
                ColumnHooks.injectionParams(LocalRef.class, LocalIntRef.class, LocalIntRef.class));
        MethodHandle column = ColumnHooks.handler(
                "eclipticseasons$buildSurface_cacheBiome", void.class,
                ColumnHooks.injectionParams(Holder.class, BlockPos.MutableBlockPos.class, LocalRef.class,
                        LocalIntRef.class, LocalIntRef.class));
        MethodHandle end = ColumnHooks.handler(
                "eclipticseasons$buildSurface_cacheBiome_end", void.class,
                ColumnHooks.injectionParams(LocalRef.class, LocalIntRef.class, LocalIntRef.class));

        // The list pairs each handler with where it runs: init at START, the per-column handler at
        // TOP, and the cleanup handler at END.
        return List.of(
                new Hook("eclipticseasons$buildSurface_cacheBiome_init", ColumnHooks.Place.START) {
                    @Override
                    public void run(ColumnHooks.Frame f) throws Throwable {
                        var s = shared(f);
                        // Every frame field is cast to the type the handler's parameter list
                        // expects, followed by the shared references that stand in for the mixin's
                        // locals.
                        init.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                                (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                                (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                                (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule,
                                (CallbackInfo) f.ci, s.map, s.count, s.signal);
                    }

                    @Override
                    public boolean setsUpShared() {
                        return true;
                    }
                },
                new Hook("eclipticseasons$buildSurface_cacheBiome", ColumnHooks.Place.TOP) {
                    @Override
                    public void run(ColumnHooks.Frame f) throws Throwable {
                        var s = shared(f);
                        column.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                                (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                                (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                                (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule, (CallbackInfo) f.ci,
                                (Holder) f.biome, (BlockPos.MutableBlockPos) f.biomePos, s.map, s.count, s.signal);
                    }
                },
                new Hook("eclipticseasons$buildSurface_cacheBiome_end", ColumnHooks.Place.END) {
                    @Override
                    public void run(ColumnHooks.Frame f) throws Throwable {
                        var s = shared(f);
                        end.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                                (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                                (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                                (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule, (CallbackInfo) f.ci,
                                s.map, s.count, s.signal);
                    }
                });
    }

    /**
     * Holds the handler name and place for each hook and fixes the other answers for all three.
     * Each reports itself column-local, reports that it does not read the noise chunk, and asks to
     * be recorded. Changing one of these here affects every Ecliptic Seasons hook.
     */
    private abstract static class Hook implements ColumnHooks.Hook {
        private final String handler;
        private final ColumnHooks.Place place;

        Hook(String handler, ColumnHooks.Place place) {
            this.handler = handler;
            this.place = place;
        }

        @Override
        public String handler() {
            return handler;
        }

        @Override
        public ColumnHooks.Place place() {
            return place;
        }

        @Override
        public boolean columnLocal() {
            return true;
        }

        @Override
        public boolean readsNoiseChunk() {
            return false;
        }

        @Override
        public boolean record() {
            return true;
        }
    }
}
