package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.ParallelRead;

import java.io.DataInputStream;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the current read as going through an external chunk stream; {@link ParallelRead} resets the
 * flag at the start of each read, and such payloads are then parsed on the I/O thread.
 */
@Mixin(value = RegionFile.class, priority = 5000)
public abstract class RegionFileReadMixin {
    /**
     * Runs before the stream is built. The flag lives in the holder from
     * ParallelRead.EXTERNAL.get(), which ga2$readRaw clears before each read and checks after it.
     */
    @Inject(method = "createExternalChunkInputStream", at = @At("HEAD"))
    private void ga2$external(ChunkPos pos, byte compressionFormatId, CallbackInfoReturnable<DataInputStream> cir) {
        ParallelRead.EXTERNAL.get()[0] = true;
    }
}
