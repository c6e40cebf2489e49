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

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_2852;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Encodes section block states and biomes with SectionCodec when writing chunk NBT. */
@Mixin(value = class_2852.class, priority = 5000)
public abstract class ChunkSerializerMixin {
    @Shadow @Final private static Codec<class_2841<class_2680>> field_34576;

    /**
     * Remembers the biome registry and the biome codec made for this save, so the encode
     * wrap can recognise biome encodes.
     */
    @WrapOperation(method = "method_12410", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_2852;method_39036(Lnet/minecraft/class_2378;)Lcom/mojang/serialization/Codec;"))
    private static Codec<class_7522<class_6880<class_1959>>> ga2$biomeCodec(class_2378<class_1959> biomeRegistry,
                                                                            Operation<Codec<class_7522<class_6880<class_1959>>>> original,
                                                                            @Share("ga2Biomes") LocalRef<class_2378<class_1959>> biomes,
                                                                            @Share("ga2BiomeCodec") LocalRef<Codec<class_7522<class_6880<class_1959>>>> biomeCodec) {
        // The shared locals hold this exact codec instance, so the encode wrap can match biome
        // encodes by identity.
        Codec<class_7522<class_6880<class_1959>>> codec = original.call(biomeRegistry);
        biomes.set(biomeRegistry);
        biomeCodec.set(codec);
        return codec;
    }

    /**
     * Swaps the block-state and biome results for SectionCodec's encoding under the NBT ops,
     * leaving every other encode untouched.
     */
    @WrapOperation(method = "method_12410", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"))
    private static DataResult ga2$encodeSection(Codec codec, DynamicOps ops, Object value,
                                                Operation<DataResult> original,
                                                @Share("ga2Biomes") LocalRef<class_2378<class_1959>> biomes,
                                                @Share("ga2BiomeCodec") LocalRef<Codec<class_7522<class_6880<class_1959>>>> biomeCodec) {
        // Only NBT-ops encodes are replaced; other ops always take the vanilla path.
        if (ops == class_2509.field_11560 && SectionCodec.enabled()) {
            class_2520 tag = null;
            // Block states are matched by identity with the static codec field, so any other codec
            // falls through to vanilla.
            if (codec == field_34576 && value instanceof class_2841<?> states) {
                // Use the encoding SavePrep prepared ahead of time if there is one, else encode now.
                @SuppressWarnings("unchecked")
                class_2841<class_2680> blockStates = (class_2841<class_2680>) states;
                // take may give back null, so the section is then encoded here.
                tag = SavePrep.take(states, () -> SectionCodec.blockStates(blockStates));
                if (tag == null) tag = SectionCodec.blockStates(blockStates);
            } else if (codec == biomeCodec.get() && biomes.get() != null && value instanceof class_7522<?> container) {
                @SuppressWarnings("unchecked")
                class_7522<class_6880<class_1959>> biomeStorage = (class_7522<class_6880<class_1959>>) container;
                class_2378<class_1959> registry = biomes.get();
                // Only paletted containers can have a prepared encoding.
                tag = container instanceof class_2841<?> pc
                    ? SavePrep.take(pc, () -> SectionCodec.biomes(biomeStorage, registry))
                    : null;
                if (tag == null) tag = SectionCodec.biomes(biomeStorage, registry);
            }
            // A null tag means neither branch matched, and the original encode runs.
            if (tag != null) return DataResult.success(tag);
        }
        return original.call(codec, ops, value);
    }
}
