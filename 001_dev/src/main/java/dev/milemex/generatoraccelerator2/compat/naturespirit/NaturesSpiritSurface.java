/*
 * Makes Nature's Spirit's injectPillars handler callable from GA2's surface step. register gives
 * ColumnHooks a factory keyed by the SURFACE mixin name. The factory looks up the handler as a
 * MethodHandle and returns a single hook. That hook reports the TOP place, says it is
 * column-local, and passes the fields of each Frame it is given to the handle.
 */
package dev.milemex.generatoraccelerator2.compat.naturespirit;

import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs Nature's Spirit's {@code injectPillars} handler as a column-local hook
 * at the top of each column inside GA2's surface step.
 */
public final class NaturesSpiritSurface {

    private NaturesSpiritSurface() { }

    public static void register() {
        ColumnHooks.register(NaturesSpiritMixins.SURFACE, NaturesSpiritSurface::hooks);
    }

    /**
     * A failed handler lookup throws ReflectiveOperationException out of this factory to whoever
     * calls it. The types given to injectionParams are the handler's own trailing parameters: the
     * biome holder, four ints and the block column.
     */
    private static List<ColumnHooks.Hook> hooks() throws ReflectiveOperationException {
        MethodHandle pillars = ColumnHooks.handler("injectPillars", void.class,
                ColumnHooks.injectionParams(Holder.class, int.class, int.class,
                        int.class, int.class, BlockColumn.class));
        // Creates a new hook object around the looked-up handle each time the factory runs. run
        // declares Throwable, so any failure inside the handler passes straight to the caller.
        return List.of(new ColumnHooks.Hook() {
            @Override
            public String handler() {
                return "injectPillars";
            }

            @Override
            public ColumnHooks.Place place() {
                return ColumnHooks.Place.TOP;
            }

            @Override
            public boolean columnLocal() {
                return true;
            }

            @Override
            public void run(ColumnHooks.Frame frame) throws Throwable {
                // The casts fix the call-site type, which invoke then adapts to the handle's type.
                // A frame field whose runtime value doesn't fit its cast throws
                // ClassCastException. The argument order has to match the handle's parameter
                // order, ending with the six types listed in injectionParams above.
                pillars.invoke((SurfaceSystem) frame.system, (RandomState) frame.randomState,
                        (BiomeManager) frame.biomeManager, (Registry) frame.biomes,
                        (boolean) frame.legacy, (WorldGenerationContext) frame.context,
                        (ChunkAccess) frame.chunk, (NoiseChunk) frame.noiseChunk,
                        (SurfaceRules.RuleSource) frame.rule, (CallbackInfo) frame.ci,
                        (Holder) frame.biome, (int) frame.localX, (int) frame.localZ,
                        (int) frame.x, (int) frame.z, (BlockColumn) frame.column);
            }
        });
    }
}
