package dev.milemex.generatoraccelerator2.gpu;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * {@code /ga2 gpu} -- prints the GPU status lines. The {@code /ga2} root requires permission
 * level 2.
 */
public final class GpuCommand {
    private GpuCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("ga2").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("gpu")
                                .executes(ctx -> status(ctx.getSource()))));
    }

    private static int status(class_2168 source) {
        for (String line : Gpu.statusLines()) {
            // The false argument keeps the message from being broadcast to other operators.
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        // Brigadier treats 1 as a single successful execution.
        return 1;
    }
}
