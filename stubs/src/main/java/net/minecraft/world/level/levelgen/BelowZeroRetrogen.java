// Stand-in for Minecraft's BelowZeroRetrogen: only the members this project calls.
package net.minecraft.world.level.levelgen;

/**
 * Empty here, unlike Minecraft's class, which carries retrogen state.
 */
public final class BelowZeroRetrogen {
}
