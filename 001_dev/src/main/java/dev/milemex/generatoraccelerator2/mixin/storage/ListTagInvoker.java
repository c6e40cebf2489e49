package dev.milemex.generatoraccelerator2.mixin.storage;

import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches ListTag's non-public constructor taking a backing list and an element type. */
@Mixin(ListTag.class)
public interface ListTagInvoker {

    /**
     * The backing list is passed as it is, so the caller must not reuse it after building the tag.
     */
    @Invoker("<init>")
    static ListTag ga2$of(List<Tag> list, byte type) {
        throw new AssertionError();
    }
}
