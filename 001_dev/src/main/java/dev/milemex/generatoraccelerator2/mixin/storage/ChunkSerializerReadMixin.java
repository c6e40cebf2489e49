package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.milemex.generatoraccelerator2.storage.LoadPrep;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2841;
import net.minecraft.class_2852;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_4296;
import net.minecraft.class_6755;
import net.minecraft.class_6880;
import net.minecraft.class_7522;
import net.minecraft.class_9240;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The loading seam: scopes {@link LoadPrep} to the whole chunk read and serves prepared
 * results for codec parses, sections and tick lists, optionally skipping the heightmap prime.
 */
@Mixin(value = class_2852.class, priority = 5000)
public abstract class ChunkSerializerReadMixin {
    @Inject(method = "method_12395", at = @At("HEAD"))
    private static void ga2$begin(class_3218 level, class_4153 poi, class_9240 position, class_1923 chunkPos,
                                  class_2487 tag, CallbackInfoReturnable<class_2839> cir) {
        // Begin and end bracket the whole read, so current() is non-null only inside this method.
        LoadPrep.begin(tag);
    }

    @Inject(method = "method_12395", at = @At("RETURN"))
    private static void ga2$end(class_3218 level, class_4153 poi, class_9240 position, class_1923 chunkPos,
                                class_2487 tag, CallbackInfoReturnable<class_2839> cir) {
        // A RETURN injection does not run when an exception is thrown, so end() is skipped if the
        // read throws.
        LoadPrep.end();
    }

    /** Serves a prepared decode in place of the codec parse. */
    @WrapOperation(method = "method_12395", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/serialization/Codec;parse(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"))
    private static DataResult ga2$preparedPalette(Codec codec, DynamicOps ops, Object input,
                                                  Operation<DataResult> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        // Only NBT compound inputs can have a prepared decode; any other parse goes to vanilla.
        if (bundle != null && ops == class_2509.field_11560 && input instanceof class_2487 tag) {
            Object decoded = LoadPrep.takeDecoded(bundle, tag);
            if (decoded != null) {
                // On sampled hits, cross-check against the vanilla parse and use vanilla's
                // result unless both agree.
                if (LoadPrep.VERIFY.sample()) {
                    DataResult vanilla = original.call(codec, ops, input);
                    boolean same = vanilla.result().isPresent()
                        && LoadPrep.sameDecoded(codec, vanilla.result().get(), decoded);
                    LoadPrep.VERIFY.result(same, "palette", "vanilla decode", "prepared decode");
                    // On a mismatch the vanilla result wins, even if it is an error, so a wrong
                    // prepared decode never reaches the chunk.
                    if (!same) return vanilla;
                }
                return DataResult.success(decoded);
            }
        }
        return original.call(codec, ops, input);
    }

    /** Serves a prepared section in place of constructing a new one. */
    @WrapOperation(method = "method_12395", at = @At(
        value = "NEW",
        target = "(Lnet/minecraft/class_2841;Lnet/minecraft/class_7522;)Lnet/minecraft/class_2826;"))
    private static class_2826 ga2$preparedSection(class_2841<class_2680> blockStates,
                                                  class_7522<class_6880<class_1959>> biomes,
                                                  Operation<class_2826> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            class_2826 prepared = LoadPrep.takeSection(bundle, blockStates, biomes);
            if (prepared != null) {
                // On sampled hits, cross-check against a vanilla construction.
                if (LoadPrep.VERIFY.sample()) {
                    class_2826 vanilla = original.call(blockStates, biomes);
                    boolean same = LoadPrep.sameSection(vanilla, prepared);
                    LoadPrep.VERIFY.result(same, "section block counts", "vanilla section", "prepared section");
                    // The prepared section is kept only when sameSection agrees with the vanilla
                    // one.
                    if (!same) return vanilla;
                }
                return prepared;
            }
        }
        return original.call(blockStates, biomes);
    }

    /** Serves prepared level chunk ticks. */
    @WrapOperation(method = "method_12395", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_6755;method_39368(Lnet/minecraft/class_2499;Ljava/util/function/Function;Lnet/minecraft/class_1923;)Lnet/minecraft/class_6755;"))
    private static class_6755 ga2$preparedTicks(class_2499 list, Function idMapper, class_1923 pos,
                                                Operation<class_6755> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            // The class argument picks which kind of tick container is wanted; a null result falls
            // back to vanilla parsing.
            Object ticks = LoadPrep.takeTicks(bundle, list, pos, class_6755.class);
            if (ticks != null) return (class_6755) ticks;
        }
        return original.call(list, idMapper, pos);
    }

    /** Serves prepared proto chunk ticks. */
    @WrapOperation(method = "method_12395", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_4296;method_39398(Lnet/minecraft/class_2499;Ljava/util/function/Function;Lnet/minecraft/class_1923;)Lnet/minecraft/class_4296;"))
    private static class_4296 ga2$preparedProtoTicks(class_2499 list, Function idMapper, class_1923 pos,
                                                     Operation<class_4296> original) {
        LoadPrep.Bundle bundle = LoadPrep.current();
        if (bundle != null) {
            Object ticks = LoadPrep.takeTicks(bundle, list, pos, class_4296.class);
            if (ticks != null) return (class_4296) ticks;
        }
        return original.call(list, idMapper, pos);
    }

    /** Skips the load-time heightmap prime when LoadPrep says it is not needed. */
    @WrapOperation(method = "method_12395", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_2902;method_16684(Lnet/minecraft/class_2791;Ljava/util/Set;)V"))
    private static void ga2$primeOnlyWhenNeeded(class_2791 chunk, Set<class_2902.class_2903> types,
                                                Operation<Void> original) {
        // When the prime is skipped, the heightmaps of the given types are left as loaded.
        if (!LoadPrep.skipPrime(types)) original.call(chunk, types);
    }
}
