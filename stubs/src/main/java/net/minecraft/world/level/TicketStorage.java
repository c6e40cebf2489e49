// Stand-in for Minecraft's TicketStorage: only the members this project calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;

/** The tickets on each chunk position (packed ChunkPos). */
public class TicketStorage {
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    public synchronized void addTicket(long pos, Ticket ticket) {
        List<Ticket> list = tickets.computeIfAbsent(pos, p -> new ArrayList<>());
        if (!list.contains(ticket)) list.add(ticket);
    }

    public synchronized boolean removeTicket(long pos, Ticket ticket) {
        List<Ticket> list = tickets.get(pos);
        if (list == null || !list.remove(ticket)) return false;
        if (list.isEmpty()) tickets.remove(pos);
        return true;
    }

    /** A ticket whose level keeps the chunks within the radius as full chunks. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicket(pos.pack(), new Ticket(type, ChunkLevel.FULL_CHUNK_LEVEL - radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        removeTicket(pos.pack(), new Ticket(type, ChunkLevel.FULL_CHUNK_LEVEL - radius));
    }
}
