// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

/** A player's connection: the packets sent to it, in order. */
public class ServerGamePacketListenerImpl {
    private final List<Object> sent = new ArrayList<>();

    /**
     * The packet is only recorded and never sent.
     */
    public void send(Object packet) { sent.add(packet); }
}
