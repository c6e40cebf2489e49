/*
 * Runs the surface mixin's three raised-stone handlers as column hooks inside the project's own
 * surface step. register gives ColumnHooks a factory for the hooks, and makes the "gpu.surface"
 * adapter depend on ColumnHooks reporting that mixin ready. The factory resolves each handler to a
 * MethodHandle and wraps it in a Hook placed at START, TOP or END. The column and end hooks share
 * one Locals object, cached in the frame's shared map. Its mutable positions are moved to each
 * column, and its BlockColumn view writes straight into the chunk.
 */
package dev.milemex.generatoraccelerator2.compat.environmental;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class EnvironmentalSurface {
    private EnvironmentalSurface() {}

    public static void register() {
        // The method reference defers the handler lookup until ColumnHooks calls hooks(), which
        // can throw ReflectiveOperationException.
        ColumnHooks.register(EnvironmentalMixins.SURFACE, EnvironmentalSurface::hooks);
        // The lambda checks ColumnHooks.ready each time the supplier is called, unlike
        // DiggerHelmetLight, which captures its flag once at registration.
        CompatAdapters.register("gpu.surface", EnvironmentalMixins.SURFACE,
            () -> ColumnHooks.ready(EnvironmentalMixins.SURFACE));
    }

    /**
     * Each handle is captured by the anonymous hook that invokes it, and a handler missing with
     * the given name and signature makes this method throw.
     */
    private static List<ColumnHooks.Hook> hooks() throws ReflectiveOperationException {
        MethodHandle head = ColumnHooks.handler(EnvironmentalMixins.HEAD, void.class,
            ColumnHooks.injectionParams());
        // The extra types given to injectionParams here, twelve for COLUMN and five for END, match
        // the arguments the two run methods pass after CallbackInfo, in the same order.
        MethodHandle column = ColumnHooks.handler(EnvironmentalMixins.COLUMN, void.class,
            ColumnHooks.injectionParams(BlockPos.MutableBlockPos.class, ChunkPos.class, int.class, int.class,
                BlockColumn.class, SurfaceRules.Context.class, SurfaceRules.SurfaceRule.class,
                BlockPos.MutableBlockPos.class, int.class, int.class, int.class, int.class));
        MethodHandle end = ColumnHooks.handler(EnvironmentalMixins.END, void.class,
            ColumnHooks.injectionParams(BlockPos.MutableBlockPos.class, ChunkPos.class, int.class, int.class,
                BlockColumn.class));
        // The boolean marks the hook that writes blocks; Hook.record returns its inverse.
        return List.of(
            new Hook(EnvironmentalMixins.HEAD, ColumnHooks.Place.START, false) {
                @Override
                public void run(ColumnHooks.Frame f) throws Throwable {
                    // The casts fix the call-site types that MethodHandle.invoke adapts to the
                    // handle's type; all three hooks pass the frame's ten values in the same
                    // order, ending with CallbackInfo.
                    head.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                        (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                        (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                        (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule, (CallbackInfo) f.ci);
                }

                @Override
                public boolean setsUpShared() {
                    return true;
                }
            },
            new Hook(EnvironmentalMixins.COLUMN, ColumnHooks.Place.TOP, false) {
                @Override
                public void run(ColumnHooks.Frame f) throws Throwable {
                    // After CallbackInfo the call passes pos, the chunk position, its minimum
                    // block x and z, the column view, a null context and rule, lookup, then the
                    // local and world x and z.
                    Locals l = locals(f);
                    // The shared pos and lookup are moved to this column's x and z before the call.
                    l.pos.setX((int) f.x).setZ((int) f.z);
                    l.lookup.setX((int) f.x).setZ((int) f.z);
                    // The handler gets no surface context or rule here.
                    column.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                        (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                        (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                        (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule, (CallbackInfo) f.ci,
                        l.pos, l.chunkPos, l.chunkPos.getMinBlockX(), l.chunkPos.getMinBlockZ(), (BlockColumn) l.column,
                        (SurfaceRules.Context) null, (SurfaceRules.SurfaceRule) null,
                        l.lookup, (int) f.localX, (int) f.localZ, (int) f.x, (int) f.z);
                }
            },
            new Hook(EnvironmentalMixins.END, ColumnHooks.Place.END, true) {
                @Override
                public void run(ColumnHooks.Frame f) throws Throwable {
                    // This hook does not move pos, so the handler sees it as the last column hook
                    // left it.
                    Locals l = locals(f);
                    end.invoke((SurfaceSystem) f.system, (RandomState) f.randomState,
                        (BiomeManager) f.biomeManager, (Registry) f.biomes, (boolean) f.legacy,
                        (WorldGenerationContext) f.context, (ChunkAccess) f.chunk,
                        (NoiseChunk) f.noiseChunk, (SurfaceRules.RuleSource) f.rule, (CallbackInfo) f.ci,
                        l.pos, l.chunkPos, l.chunkPos.getMinBlockX(), l.chunkPos.getMinBlockZ(), (BlockColumn) l.column);
                }
            });
    }

    /**
     * Key for the frame's shared map; a plain Object equals only itself, so no other key can match
     * it.
     */
    private static final Object LOCALS = new Object();

    /**
     * Locals handed to the column and end handlers, built once per chunk on first use
     * and kept in the frame's shared map.
     */
    private record Locals(BlockPos.MutableBlockPos pos, ChunkPos chunkPos, BlockColumn column,
            BlockPos.MutableBlockPos lookup) {}

    private static Locals locals(ColumnHooks.Frame f) {
        Object cached = f.shared.get(LOCALS);
        // The first hook to ask on a frame builds the Locals and stores it, and later calls get
        // the same instance.
        if (cached == null) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The column view and pos share one MutableBlockPos, so moving pos in the column hook
            // also moves where PosColumn reads and writes; lookup is a separate position.
            cached = new Locals(pos, f.chunk.getPos(), new PosColumn(f.chunk, pos),
                new BlockPos.MutableBlockPos());
            f.shared.put(LOCALS, cached);
        }
        return (Locals) cached;
    }

    /**
     * Block column view over the chunk at the x and z of {@code pos}; writes outside
     * the chunk's height are ignored.
     */
    private record PosColumn(ChunkAccess chunk, BlockPos.MutableBlockPos pos) implements BlockColumn {
        @Override
        public BlockState getBlock(int y) {
            // setY changes the shared pos, so after a read pos stays at that y.
            return chunk.getBlockState(pos.setY(y));
        }

        @Override
        public void setBlock(int y, BlockState state) {
            // The check is inclusive at both ends: for bounds -64 and 319, y = -64 is written and
            // y = 320 is dropped.
            LevelHeightAccessor height = chunk.getHeightAccessorForGeneration();
            // A write below the lowest or above the highest block of the chunk is dropped rather
            // than passed to the chunk.
            if (y < height.getMinY() || y > height.getMaxY()) {
                return;
            }
            // pos keeps this y afterwards, so the postprocessing mark below refers to the block
            // just set.
            chunk.setBlockState(pos.setY(y), state, 0);
            // Only states that carry a fluid are marked, so the chunk records just those positions
            // for postprocessing.
            if (!state.getFluidState().isEmpty()) {
                chunk.markPosForPostprocessing(pos);
            }
        }
    }

    /**
     * Common base for the three hooks. None reads the noise chunk, and none is column-local, so all
     * keep the system state. The writing hook sits at the end, after the blocks are placed, and is
     * not recorded; a non-writing hook is recorded and runs in its place.
     */
    private abstract static class Hook implements ColumnHooks.Hook {
        /**
         * handler names the mixin method, place says where ColumnHooks runs the hook, and writes
         * says whether the hook places blocks.
         */
        private final String handler;
        private final ColumnHooks.Place place;
        private final boolean writes;

        Hook(String handler, ColumnHooks.Place place, boolean writes) {
            this.handler = handler;
            this.place = place;
            this.writes = writes;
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
        public boolean readsNoiseChunk() {
            return false;
        }

        /**
         * With the flags above, the START and TOP hooks are recorded, and the END hook, built with
         * writes set to true, is not.
         */
        @Override
        public boolean record() {
            return !writes;
        }
    }
}
