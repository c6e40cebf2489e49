package dev.milemex.generatoraccelerator2.mixin.storage;

import com.mojang.serialization.DataResult;

import net.minecraft.class_2359;
import net.minecraft.class_2841;
import net.minecraft.class_7522;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the paletted container's own {@code unpack}. */
@Mixin(class_2841.class)
public interface PalettedContainerUnpackInvoker {

    /**
     * This is static, matching the container's static unpack, so no instance is needed.
     */
    @Invoker("method_44346")
    static <T> DataResult<class_2841<T>> ga2$unpack(
            class_2359<T> registry,
            class_2841.class_6563 strategy,
            class_7522.class_6562<T> data) {
        throw new AssertionError();
    }
}
