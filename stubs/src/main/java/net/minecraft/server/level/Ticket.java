// Stand-in for Minecraft's Ticket: only the members this project calls.
package net.minecraft.server.level;

import java.util.Objects;

/** A reason to keep a chunk at a ticket level; equal type and level make equal tickets. */
public class Ticket {
    private final TicketType type;
    private final int ticketLevel;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ticket t && t.type == type && t.ticketLevel == ticketLevel;
    }

    @Override
    public int hashCode() { return Objects.hash(System.identityHashCode(type), ticketLevel); }
}
