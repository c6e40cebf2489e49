// Stand-in for Minecraft's SectionStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

public class SectionStorage<R, P> {
}
