// Stand-in for Minecraft's ClientboundLevelChunkPacketData: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
}
