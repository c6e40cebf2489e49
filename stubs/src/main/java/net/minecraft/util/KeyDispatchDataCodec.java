// Stand-in for Minecraft's KeyDispatchDataCodec: only named as a type by this project.
package net.minecraft.util;

public final class KeyDispatchDataCodec<A> {
}
