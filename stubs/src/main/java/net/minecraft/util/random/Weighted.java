// Stand-in for Minecraft's Weighted: only the members this project calls.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
