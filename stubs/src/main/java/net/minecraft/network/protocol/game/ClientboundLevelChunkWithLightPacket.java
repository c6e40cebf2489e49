// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

/**
 * Empty here; Minecraft's packet carries the chunk data and its light data.
 */
public class ClientboundLevelChunkWithLightPacket {
}
