// Stand-in for Minecraft's TicketType: only the members this project calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how many ticks it lasts (0 = until removed) and its flag bits. */
public record TicketType(long timeout, int flags) {
}
