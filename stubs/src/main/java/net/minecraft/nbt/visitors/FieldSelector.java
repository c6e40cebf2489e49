// Stand-in for Minecraft's FieldSelector: a named field of a given type at the root.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/**
 * Has no path here, unlike Minecraft's selector, which can reach into nested compounds.
 */
public record FieldSelector(TagType<?> type, String name) {
}
