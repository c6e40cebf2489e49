// Stand-in for Minecraft's DistanceManager: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.TicketStorage;

/** Turns the tickets of a level into chunk levels. */
public abstract class DistanceManager {
    protected final TicketStorage ticketStorage;

    protected DistanceManager(TicketStorage ticketStorage) { this.ticketStorage = ticketStorage; }
}
