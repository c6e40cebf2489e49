package dev.milemex.generatoraccelerator2.mixin.chunkload;

import java.util.Map;

import net.minecraft.class_3899;
import net.minecraft.class_3900;
import net.minecraft.class_3906;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Returns the instance's own map, so changes to it change the queues class_3900 holds.
 */
@Mixin(class_3900.class)
public interface TaskSorterAccessor {
    @Accessor("field_17249")
    Map<class_3906<?>, class_3899<?>> ga2$queues();
}
