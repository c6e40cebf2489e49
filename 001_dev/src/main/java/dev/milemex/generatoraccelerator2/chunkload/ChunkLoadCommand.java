package dev.milemex.generatoraccelerator2.chunkload;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.mixin.chunkload.DistanceManagerTicketsAccessor;
import dev.milemex.generatoraccelerator2.mixin.chunkload.TicketDispatcherAccessor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The {@code chunks} command: prints where the time goes between a player
 * step and chunks appearing; {@code chunks reset} starts the counts anew.
 */
public final class ChunkLoadCommand {

    private ChunkLoadCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("chunks")
                .executes(ctx -> stats(ctx.getSource()))
                .then(Commands.literal("reset")
                        .executes(ctx -> {
                            // Clears every counter, the unload memory and the start of the counted
                            // period, so the next report averages over time since now.
                            ChunkLoadStats.reset();
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("chunk loading stats reset"), false);
                            return 1;
                        }));
    }

    /**
     * Sends one line per entry of ChunkLoadStats.lines. Window and loading count are -1 when the
     * accessors cannot reach the ticket dispatcher, and a negative loading count is then left out
     * of the line.
     */
    private static int stats(CommandSourceStack source) {
        // tickets in flight of the chunk map of the level the command is run in
        int window = -1;
        int inFlight = -1;
        try {
            // The distance manager of this level's chunk map is cast to the accessor to reach its
            // ticket dispatcher. Other levels have dispatchers of their own, so the numbers are
            // for this level only.
            TicketDispatcherAccessor feeder = (TicketDispatcherAccessor) ((DistanceManagerTicketsAccessor)
                    source.getLevel().getChunkSource().chunkMap.getDistanceManager()).ga2$ticketDispatcher();
            inFlight = feeder.ga2$inExecution().size();
            window = feeder.ga2$maxChunksInExecution();
        } catch (RuntimeException | LinkageError ignored) {
            // accessors not available: the counts stay out (-1)
        }
        // The loop variable is effectively final per iteration, so each lambda captures its own
        // line.
        for (String line : ChunkLoadStats.lines(window, inFlight)) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }
}
