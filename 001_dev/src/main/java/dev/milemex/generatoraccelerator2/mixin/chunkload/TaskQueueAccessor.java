package dev.milemex.generatoraccelerator2.mixin.chunkload;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.class_3899;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives read access to field_17444 as a LongSet and field_17445 as an int.
 */
@Mixin(class_3899.class)
public interface TaskQueueAccessor {
    @Accessor("field_17444")
    LongSet ga2$acquired();

    @Accessor("field_17445")
    int ga2$maxTasks();
}
