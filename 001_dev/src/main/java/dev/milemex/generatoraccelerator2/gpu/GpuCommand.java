/*
 * register needs the server's command dispatcher: it adds the ga2 literal with its permission
 * check and a gpu child whose executor runs status.
 */
package dev.milemex.generatoraccelerator2.gpu;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /ga2 gpu} -- prints the GPU status lines. The {@code /ga2} root requires permission
 * level 2.
 */
public final class GpuCommand {
    private GpuCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("ga2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("gpu")
                                .executes(ctx -> status(ctx.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        for (String line : Gpu.statusLines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // Returning 1 reports one success to Brigadier. The false passed to sendSuccess stops each
        // line from being broadcast to other operators.
        return 1;
    }
}
