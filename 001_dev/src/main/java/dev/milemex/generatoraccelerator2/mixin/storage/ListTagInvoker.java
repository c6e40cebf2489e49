package dev.milemex.generatoraccelerator2.mixin.storage;

import java.util.List;

import net.minecraft.class_2499;
import net.minecraft.class_2520;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches ListTag's non-public constructor taking a backing list and an element type. */
@Mixin(class_2499.class)
public interface ListTagInvoker {

    /**
     * The backing list is passed as it is, so the caller must not reuse it after building the tag.
     */
    @Invoker("<init>")
    static class_2499 ga2$of(List<class_2520> list, byte type) {
        throw new AssertionError();
    }
}
