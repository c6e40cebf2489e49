// Stand-in for Minecraft's SerializableChunkData: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

public final class SerializableChunkData {
}
