package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.storage.SavedDataRetry;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the tag write of {@code SavedData} saving through {@link SavedDataRetry}, which may
 * write the data again when it raced with a concurrent change.
 */
@Mixin(SavedData.class)
public abstract class SavedDataSaveMixin {

    /**
     * Wraps only the call that writes the data into the tag during the save to a file; the file
     * handling around it is left to the original method.
     */
    @WrapOperation(method = "save(Ljava/io/File;Lnet/minecraft/core/HolderLookup$Provider;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/saveddata/SavedData;save(Lnet/minecraft/nbt/CompoundTag;"
                             + "Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag ga2$writeAgainOnRace(SavedData data, CompoundTag tag,
                                            HolderLookup.Provider registries,
                                            Operation<CompoundTag> original) {
        // The retry helper receives a callback so it can run the original write more than once,
        // each time with the tag and registries given here, and returns the first tag it completes.
        return SavedDataRetry.encode(data, () -> original.call(data, tag, registries));
    }
}
