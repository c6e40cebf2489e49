/*
 * Adapts Biolith's two surface-builder mixin handlers into column hooks and keeps GPU surface work
 * on the CPU while Biolith reports any builders. The collector's getBuilders handle is looked up
 * once, when the class is initialised, and is null if that lookup fails; hasBuilders reads it on
 * every call. register() installs the hooks factory, the compat adapter and the CPU condition.
 * hooks() binds the handlers, and each Wrapper turns the ColumnHooks.Test it is given into the
 * Operation that Biolith's handler expects.
 */
package dev.milemex.generatoraccelerator2.compat.biolith;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;

/**
 * Runs Biolith's surface builder mixin handlers as column hooks, and keeps the GPU
 * surface path on the CPU while Biolith has surface builders registered. Biolith is
 * located by name.
 */
public final class BiolithSurface {
    private BiolithSurface() {
    }

    /** Registers Biolith's two surface wrappers and the GPU surface conditions. */
    public static void register() {
        ColumnHooks.register("com.terraformersmc.biolith.impl.mixin.MixinSurfaceBuilder", BiolithSurface::hooks);
        // The "gpu.surface" adapter reports Biolith as handled only when the getBuilders handle
        // was found.
        CompatAdapters.register("gpu.surface", "com.terraformersmc.biolith.impl.mixin.MixinSurfaceBuilder", () -> BUILDERS != null);
        // While this condition returns true, the GPU surface job runs on the CPU instead.
        GpuSurfaceJob.addCpuCondition(BiolithSurface::hasBuilders);
    }

    private static final MethodHandle BUILDERS = builders();

    private static MethodHandle builders() {
        try {
            var sbc = Class.forName("com.terraformersmc.biolith.impl.surface.SurfaceBuilderCollector", false,
                    BiolithSurface.class.getClassLoader());
            // The method type ()Set must match the invokeExact call site in hasBuilders, which
            // casts straight to Set.
            return MethodHandles.publicLookup().findStatic(sbc, "getBuilders", MethodType.methodType(Set.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null; // Biolith absent or its collector not found
        }
    }

    /** True when Biolith has surface builders registered, or when that can't be told. */
    public static boolean hasBuilders() {
        // With no way to ask Biolith, it assumes builders exist, so the GPU surface path stays
        // off.
        if (BUILDERS == null) return true;                      // unknown API: assume builders
        try {
            // Any throwable here, including a null set, also counts as builders present. A set
            // with at least one builder returns true.
            return !((Set<?>) BUILDERS.invokeExact()).isEmpty();
        } catch (Throwable t) {
            return true;
        }
    }

    private static List<ColumnHooks.Hook> hooks() throws ReflectiveOperationException {
        // These parameter lists must match Biolith's handler methods exactly. A
        // ReflectiveOperationException from the lookup propagates out of hooks().
        var early = ColumnHooks.handler("injectSurfaceBuilders", boolean.class,
                Holder.class, ResourceKey.class, Operation.class, BiomeManager.class, ChunkAccess.class,
                BlockColumn.class, int.class, int.class, int.class);
        var late = ColumnHooks.handler("injectLateSurfaceBuilders", boolean.class,
                Holder.class, ResourceKey.class, Operation.class, BiomeManager.class, ChunkAccess.class,
                BlockColumn.class, SurfaceRules.Context.class, int.class, int.class, int.class);
        // The early handler runs at TOP without a rule context. The late handler runs at FROZEN
        // and also receives the frame's SurfaceRules.Context, which is why only that hook passes
        // true for context.
        return List.of(
                new Wrapper("injectSurfaceBuilders", ColumnHooks.Place.TOP, false) {
                    @Override boolean call(ColumnHooks.Frame f, ResourceKey<Biome> env, Operation<Boolean> biome) throws Throwable {
                        // invoke, not invokeExact, is used here, so the casts only set static
                        // types; the system comes first, then the frame fields in the handler's
                        // order, and the boolean result is unboxed.
                        return (boolean) early.invoke((SurfaceSystem) f.system, (Holder) f.biome, env, biome,
                                (BiomeManager) f.biomeManager, (ChunkAccess) f.chunk, (BlockColumn) f.column,
                                (int) f.x, (int) f.z, (int) f.top);
                    }
                },
                new Wrapper("injectLateSurfaceBuilders", ColumnHooks.Place.FROZEN, true) {
                    @Override boolean call(ColumnHooks.Frame f, ResourceKey<Biome> env, Operation<Boolean> biome) throws Throwable {
                        return (boolean) late.invoke((SurfaceSystem) f.system, (Holder) f.biome, env, biome,
                                (BiomeManager) f.biomeManager, (ChunkAccess) f.chunk, (BlockColumn) f.column,
                                (SurfaceRules.Context) f.ruleContext, (int) f.x, (int) f.z, (int) f.top);
                    }
                });
    }

    private abstract static class Wrapper implements ColumnHooks.Hook {
        private final String handler;
        private final ColumnHooks.Place place;
        private final boolean context;

        Wrapper(String handler, ColumnHooks.Place place, boolean context) {
            this.handler = handler;
            this.place = place;
            this.context = context;
        }

        /** Calls Biolith's handler for the column, with the original biome test as its operation. */
        abstract boolean call(ColumnHooks.Frame frame, ResourceKey<Biome> environment, Operation<Boolean> biome) throws Throwable;

        @Override
        public String handler() {
            return handler;
        }

        @Override
        public ColumnHooks.Place place() {
            return place;
        }

        @Override
        public boolean wrapper() {
            return true;
        }

        @Override
        public boolean needsRuleContext() {
            return context;
        }

        @Override
        public boolean readsNoiseChunk() {
            // Noise-chunk data is reported as needed only while Biolith has builders, or while
            // that can't be told.
            return hasBuilders();
        }

        @Override
        public boolean wrap(ColumnHooks.Frame frame, ResourceKey<Biome> environment, ColumnHooks.Test rule) throws Throwable {
            // Biolith calls the operation with the biome holder and key as its first two
            // arguments. They are cast unchecked and passed to the original rule test.
            Operation<Boolean> biome = args -> rule.is((Holder<Biome>) args[0], (ResourceKey<Biome>) args[1]);
            return call(frame, environment, biome);
        }
    }
}
