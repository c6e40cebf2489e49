package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.storage.SavedDataRetry;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the tag write of {@code SavedData} saving through {@link SavedDataRetry}, which may
 * write the data again when it raced with a concurrent change.
 */
@Mixin(class_18.class)
public abstract class SavedDataSaveMixin {

    /**
     * Wraps only the call that writes the data into the tag during the save to a file; the file
     * handling around it is left to the original method.
     */
    @WrapOperation(method = "method_17919(Ljava/io/File;Lnet/minecraft/class_7225$class_7874;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_18;method_75(Lnet/minecraft/class_2487;"
                             + "Lnet/minecraft/class_7225$class_7874;)Lnet/minecraft/class_2487;"))
    private class_2487 ga2$writeAgainOnRace(class_18 data, class_2487 tag,
                                            class_7225.class_7874 registries,
                                            Operation<class_2487> original) {
        // The retry helper receives a callback so it can run the original write more than once,
        // each time with the registries given here, and returns whichever tag it settles on.
        return SavedDataRetry.save(data, tag,
                t -> original.call(data, t, registries));
    }
}
