// Stand-in for Minecraft's InclusiveRange: a closed range of comparable values.
package net.minecraft.util;

/**
 * No min-above-max check, unlike Minecraft, which throws.
 */
public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
}
