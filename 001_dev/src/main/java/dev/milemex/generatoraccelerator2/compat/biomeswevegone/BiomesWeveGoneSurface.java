package dev.milemex.generatoraccelerator2.compat.biomeswevegone;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceSpec;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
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
 * Runs the surface work of Biomes We've Gone.
 *
 * <p>BWG's Shattered Glacier handler is replayed per column in GA2's own
 * surface loop, Shattered Glacier and Eroded Borealis are registered as
 * badlands extensions for the GPU surface, and the {@code gpu.surface}
 * adapter accepts BWG's surface mixin.
 */
public final class BiomesWeveGoneSurface {
    private BiomesWeveGoneSurface() {
    }

    public static void register() {
        // BWG's Shattered Glacier handler is replayed inside GA2's column loop in place of BWG's
        // injected call.
        ColumnHooks.register(BiomesWeveGoneMixins.SURFACE, BiomesWeveGoneSurface::hooks);
        // Shattered Glacier and Eroded Borealis take the badlands extension
        // path on the GPU surface.
        SurfaceSpec.addBadlandsExtension(biome("shattered_glacier"));
        SurfaceSpec.addBadlandsExtension(biome("eroded_borealis"));
        // The GPU surface adapter accepts this mixin unconditionally.
        CompatAdapters.register("gpu.surface", BiomesWeveGoneMixins.SURFACE, () -> true);
    }

    private static ResourceKey<Biome> biome(String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(BiomesWeveGoneMixins.MOD_ID, path));
    }

    private static List<ColumnHooks.Hook> hooks() throws ReflectiveOperationException {
        // The handler's extra parameters after the injection target's own:
        // (BlockColumn, int, int, int, Holder).
        MethodHandle glacier = ColumnHooks.handler("injectShatteredGlacierExtension", void.class,
                ColumnHooks.injectionParams(BlockColumn.class, int.class, int.class, int.class, Holder.class));

        return List.of(new ColumnHooks.Hook() {
            @Override
            public String handler() {
                return "injectShatteredGlacierExtension";
            }

            @Override
            public ColumnHooks.Place place() {
                // The handler runs before the surface rules, matching where BWG's injection places
                // it in the vanilla surface pass.
                return ColumnHooks.Place.BEFORE_RULES;
            }

            @Override
            public boolean readsNoiseChunk() {
                // The hook declares that it reads no noise-chunk state and touches only its own
                // column. That lets GA2 run it while columns are processed independently.
                return false;
            }

            @Override
            public boolean columnLocal() {
                return true;
            }

            @Override
            public void run(ColumnHooks.Frame f) throws Throwable {
                // Arguments must be cast to the handle's exact parameter types. invoke adapts only
                // by those static types, so a wrong cast fails at call time.
                glacier.invoke(
                        (SurfaceSystem) f.system,
                        (RandomState) f.randomState,
                        (BiomeManager) f.biomeManager,
                        (Registry) f.biomes,
                        (boolean) f.legacy,
                        (WorldGenerationContext) f.context,
                        (ChunkAccess) f.chunk,
                        (NoiseChunk) f.noiseChunk,
                        (SurfaceRules.RuleSource) f.rule,
                        (CallbackInfo) f.ci,
                        (BlockColumn) f.column,
                        (int) f.x,
                        (int) f.z,
                        (int) f.top,
                        (Holder) f.biome);
            }
        });
    }
}
