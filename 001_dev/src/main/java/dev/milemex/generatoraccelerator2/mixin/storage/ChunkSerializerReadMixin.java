/*
 * Lets a chunk read reuse work that LoadPrep did in advance. The read is bracketed by begin,
 * called at its head with the chunk tag, and end, called at each return. In between, every wrap
 * asks LoadPrep.current for the active bundle and calls straight through to the original when
 * there is none. Codec parses of compound tags under the NBT ops, section construction, and both
 * kinds of tick list load take a prepared result from the bundle when it has one. The heightmap
 * prime is skipped when skipPrime says so. When VERIFY samples a palette or section hit, the
 * result is checked against vanilla's, and vanilla's is used on a mismatch.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The loading seam: scopes {@link LoadPrep} to the whole chunk read and serves prepared
 * results for codec parses, sections and tick lists, optionally skipping the heightmap prime.
 */
@Mixin(value = ChunkSerializer.class, priority = 5000)
public abstract class ChunkSerializerReadMixin {
    /**
     * Runs before any wrapped call in read, so whatever begin sets up is visible to every wrap
     * below.
     */
    @Inject(method = "read", at = @At("HEAD"))
    private static void ga2$begin(ServerLevel level, PoiManager poi, RegionStorageInfo regionStorageInfo, ChunkPos chunkPos,
                                  CompoundTag tag, CallbackInfoReturnable<ProtoChunk> cir) {
        LoadPrep.begin(tag);
    }

    /**
     * Injected before each return of read, so the scope opened by begin closes on every normal
     * exit.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private static void ga2$end(ServerLevel level, PoiManager poi, RegionStorageInfo regionStorageInfo, ChunkPos chunkPos,
                                CompoundTag tag, CallbackInfoReturnable<ProtoChunk> cir) {
        LoadPrep.end();
    }

    /** Serves a prepared decode in place of the codec parse. */
    @WrapOperation(method = "read", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/serialization/Codec;parse(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"))
    private static DataResult ga2$preparedPalette(Codec codec, DynamicOps ops, Object input,
                                                  Operation<DataResult> original) {
        // A null bundle means no prepared data is active for this read, and the parse goes through
        // untouched.
        LoadPrep.Bundle bundle = LoadPrep.current();
        // Only compound-tag inputs under the NBT ops are candidates; list or primitive inputs
        // always take the vanilla parse.
        if (bundle != null && ops == NbtOps.INSTANCE && input instanceof CompoundTag tag) {
            Object decoded = LoadPrep.takeDecoded(bundle, tag);
            if (decoded != null) {
                // On sampled hits, cross-check against the vanilla parse and use vanilla's
                // result unless both agree.
                if (LoadPrep.VERIFY.sample()) {
                    // The vanilla parse runs only on sampled hits, so unsampled hits skip the
                    // parse entirely.
                    DataResult vanilla = original.call(codec, ops, input);
                    // A failed vanilla parse counts as a mismatch, so in that case the vanilla
                    // DataResult, carrying its error, is returned.
                    boolean same = vanilla.result().isPresent()
                        && LoadPrep.sameDecoded(codec, vanilla.result().get(), decoded);
                    LoadPrep.VERIFY.result(same, "palette", "vanilla decode", "prepared decode");
                    if (!same) return vanilla;
                }
                // Wrapping the prepared object in a successful DataResult keeps the caller's
                // result handling the same as for a vanilla parse.
                return DataResult.success(decoded);
            }
        }
        return original.call(codec, ops, input);
    }

    /** Serves a prepared section in place of constructing a new one. */
    @WrapOperation(method = "read", at = @At(
        value = "NEW",
        target = "(Lnet/minecraft/world/level/chunk/PalettedContainer;Lnet/minecraft/world/level/chunk/PalettedContainerRO;)Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private static LevelChunkSection ga2$preparedSection(PalettedContainer<BlockState> blockStates,
                                                  PalettedContainerRO<Holder<Biome>> biomes,
                                                  Operation<LevelChunkSection> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            // The block-state and biome containers passed here come from the parse calls above, so
            // they may themselves be prepared decodes.
            LevelChunkSection prepared = LoadPrep.takeSection(bundle, blockStates, biomes);
            if (prepared != null) {
                // On sampled hits, cross-check against a vanilla construction.
                if (LoadPrep.VERIFY.sample()) {
                    LevelChunkSection vanilla = original.call(blockStates, biomes);
                    boolean same = LoadPrep.sameSection(vanilla, prepared);
                    LoadPrep.VERIFY.result(same, "section block counts", "vanilla section", "prepared section");
                    // On a mismatch, the freshly built vanilla section replaces the prepared one
                    // for this chunk.
                    if (!same) return vanilla;
                }
                return prepared;
            }
        }
        return original.call(blockStates, biomes);
    }

    /** Serves prepared level chunk ticks. */
    @WrapOperation(method = "read", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/ticks/LevelChunkTicks;load(Lnet/minecraft/nbt/ListTag;Ljava/util/function/Function;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/ticks/LevelChunkTicks;"))
    private static LevelChunkTicks ga2$preparedTicks(ListTag list, Function idMapper, ChunkPos pos,
                                                Operation<LevelChunkTicks> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            // The class argument names which tick container kind is wanted; the cast below would
            // throw ClassCastException if takeTicks returned another type.
            Object ticks = LoadPrep.takeTicks(bundle, list, pos, LevelChunkTicks.class);
            if (ticks != null) return (LevelChunkTicks) ticks;
        }
        // idMapper is used only on this fallback; the prepared path never receives it.
        return original.call(list, idMapper, pos);
    }

    /** Serves prepared proto chunk ticks. */
    @WrapOperation(method = "read", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/ticks/ProtoChunkTicks;load(Lnet/minecraft/nbt/ListTag;Ljava/util/function/Function;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/ticks/ProtoChunkTicks;"))
    private static ProtoChunkTicks ga2$preparedProtoTicks(ListTag list, Function idMapper, ChunkPos pos,
                                                     Operation<ProtoChunkTicks> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            Object ticks = LoadPrep.takeTicks(bundle, list, pos, ProtoChunkTicks.class);
            // Same rule as the level-tick wrap: a non-null result must be a ProtoChunkTicks, or
            // the cast throws.
            if (ticks != null) return (ProtoChunkTicks) ticks;
        }
        return original.call(list, idMapper, pos);
    }

    /** Skips the load-time heightmap prime when LoadPrep says it is not needed. */
    @WrapOperation(method = "read", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/level/levelgen/Heightmap;primeHeightmaps(Lnet/minecraft/world/level/chunk/ChunkAccess;Ljava/util/Set;)V"))
    private static void ga2$primeOnlyWhenNeeded(ChunkAccess chunk, Set<Heightmap.Types> types,
                                                Operation<Void> original) {
        // skipPrime sees only the requested heightmap types, not the chunk; when it returns true,
        // the original prime does not run at all.
        if (!LoadPrep.skipPrime(types)) original.call(chunk, types);
    }
}
