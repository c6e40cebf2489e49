/*
 * Lets other code call PalettedContainer's static unpack, which takes a strategy and packed data
 * and returns the container wrapped in a DataResult.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import com.mojang.serialization.DataResult;

import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the paletted container's own {@code unpack}. */
@Mixin(PalettedContainer.class)
public interface PalettedContainerUnpackInvoker {

    @Invoker("unpack")
    static <T> DataResult<PalettedContainer<T>> ga2$unpack(
            Strategy<T> strategy,
            PalettedContainerRO.PackedData<T> data) {
        // Mixin replaces this body, so the throw runs only if the invoker was not applied.
        throw new AssertionError();
    }
}
