/*
 * During a chunk write, this replaces the encoding of section block states and biomes with
 * SectionCodec's output when SectionCodec is enabled and the NBT ops are in use. The first wrap
 * records the biome registry and the biome codec made in this call of write in shared locals. The
 * second wrap runs on each encodeStart in write and tells block-state and biome encodes apart by
 * comparing the codec's identity with the shadowed block-state codec and the recorded biome codec.
 * SavePrep's prepared tag is tried first, then SectionCodec encodes directly; any other encode, or
 * a null tag, goes to the original call.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.milemex.generatoraccelerator2.storage.SavePrep;
import dev.milemex.generatoraccelerator2.storage.SectionCodec;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Registry;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Encodes section block states and biomes with SectionCodec when writing chunk NBT. */
@Mixin(value = ChunkSerializer.class, priority = 5000)
public abstract class ChunkSerializerMixin {
    /**
     * Shadowed so the codec passed to encodeStart can be compared by identity to pick out
     * block-state encodes.
     */
    @Shadow @Final private static Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC;

    /**
     * Remembers the biome registry and the biome codec made for this save, so the encode
     * wrap can recognise biome encodes.
     */
    @WrapOperation(method = "write", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/level/chunk/storage/ChunkSerializer;makeBiomeCodec(Lnet/minecraft/core/Registry;)Lcom/mojang/serialization/Codec;"))
    private static Codec<PalettedContainerRO<Holder<Biome>>> ga2$biomeCodec(Registry<Biome> biomeRegistry,
                                                                            Operation<Codec<PalettedContainerRO<Holder<Biome>>>> original,
                                                                            @Share("ga2Biomes") LocalRef<Registry<Biome>> biomes,
                                                                            @Share("ga2BiomeCodec") LocalRef<Codec<PalettedContainerRO<Holder<Biome>>>> biomeCodec) {
        Codec<PalettedContainerRO<Holder<Biome>>> codec = original.call(biomeRegistry);
        // Both refs read null until this runs, and the encode wrap checks the registry for null
        // before matching a biome encode.
        biomes.set(biomeRegistry);
        biomeCodec.set(codec);
        return codec;
    }

    /**
     * Swaps the block-state and biome results for SectionCodec's encoding under the NBT ops,
     * leaving every other encode untouched.
     */
    @WrapOperation(method = "write", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"))
    private static DataResult ga2$encodeSection(Codec codec, DynamicOps ops, Object value,
                                                Operation<DataResult> original,
                                                @Share("ga2Biomes") LocalRef<Registry<Biome>> biomes,
                                                @Share("ga2BiomeCodec") LocalRef<Codec<PalettedContainerRO<Holder<Biome>>>> biomeCodec) {
        // This is an identity check on the ops, so any other DynamicOps instance leaves every
        // encode on the vanilla path.
        if (ops == NbtOps.INSTANCE && SectionCodec.enabled()) {
            Tag tag = null;
            // The codec identity ties the value to block states, which is why the unchecked cast
            // below is acceptable.
            if (codec == BLOCK_STATE_CODEC && value instanceof PalettedContainer<?> states) {
                // Use the encoding SavePrep prepared ahead of time if there is one, else encode now.
                @SuppressWarnings("unchecked")
                PalettedContainer<BlockState> blockStates = (PalettedContainer<BlockState>) states;
                tag = SavePrep.take(states, () -> SectionCodec.blockStates(blockStates));
                // A null from take means no prepared tag was handed back, so the section is
                // encoded in place.
                if (tag == null) tag = SectionCodec.blockStates(blockStates);
            } else if (codec == biomeCodec.get() && biomes.get() != null && value instanceof PalettedContainerRO<?> container) {
                @SuppressWarnings("unchecked")
                PalettedContainerRO<Holder<Biome>> biomeStorage = (PalettedContainerRO<Holder<Biome>>) container;
                Registry<Biome> registry = biomes.get();
                // Only paletted containers can have a prepared encoding.
                tag = container instanceof PalettedContainer<?> pc
                    ? SavePrep.take(pc, () -> SectionCodec.biomes(biomeStorage, registry))
                    : null;
                // Read-only biome containers that are not paletted skip SavePrep and always reach
                // this line with tag still null.
                if (tag == null) tag = SectionCodec.biomes(biomeStorage, registry);
            }
            // If SectionCodec also returned null, control falls through to the original encode.
            if (tag != null) return DataResult.success(tag);
        }
        // Reached for non-NBT ops, when SectionCodec is disabled, and for any codec other than the
        // two recognised ones.
        return original.call(codec, ops, value);
    }
}
