/*
 * Implements ChunkyHolds' Tickets by adding and removing a ticket of its own type at
 * ChunkLevel.MAX_LEVEL in the server's TicketStorage.
 */
package dev.milemex.generatoraccelerator2.compat.chunky;

import dev.milemex.generatoraccelerator2.mixin.chunkload.ChunkMapUpdatingInvoker;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.TicketStorage;

/**
 * Real tickets - what keeps a chunk in the world.
 *
 * <p>Held at {@link ChunkLevel#MAX_LEVEL}.
 */
public final class ChunkyHoldTickets implements ChunkyHolds.Tickets {

  /** The ticket, recognizable among everyone else's. */
  static final TicketType TICKET = new TicketType(0L, 2);

  private final TicketStorage tickets;
  private final ChunkMap chunkMap;

  public ChunkyHoldTickets(TicketStorage tickets, ChunkMap chunkMap) {
    this.tickets = tickets;
    this.chunkMap = chunkMap;
  }

  @Override
  public boolean keep(long pos) {
    // With no updating holder, or one without a chunk yet, nothing is added and false tells
    // ChunkyHolds not to record the chunk as held.
    ChunkHolder holder = ((ChunkMapUpdatingInvoker) chunkMap).ga2$updatingChunk(pos);
    if (holder == null || holder.getLatestChunk() == null) return false;
    tickets.addTicket(pos, new Ticket(TICKET, ChunkLevel.MAX_LEVEL));
    return true;
  }

  @Override
  public void letGo(long pos) {
    // The ticket removed here has the same type and level as the one added in keep.
    tickets.removeTicket(pos, new Ticket(TICKET, ChunkLevel.MAX_LEVEL));
  }
}
