package dev.milemex.generatoraccelerator2.fabric;

import dev.milemex.generatoraccelerator2.Notices;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_403;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Shows the pending notices once, the first time the title screen is opened.
 */
public final class GeneratorAcceleratorFabricClient implements ClientModInitializer {

    private static boolean checked;

    @Override
    public void onInitializeClient() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The flag is set before the notice list is read, so a second title-screen init shows
            // nothing even when there were no notices.
            if (checked || !(screen instanceof class_442)) {
                return;
            }
            checked = true;
            List<String> notices = Notices.take();
            if (notices.isEmpty()) {
                return;
            }
            // Deferred to the client's task queue rather than switching screens inside the init
            // callback of the screen being opened.
            client.method_18858(() -> client.method_1507(chain(client, notices, 0, screen)));
        });
    }

    /**
     * One dialog per notice; confirming one opens the next, and after the last the starting
     * screen is shown again.
     */
    private static class_437 chain(class_310 client, List<String> notices, int i, class_437 last) {
        // Past the last notice the chain ends by returning the original title screen, so an empty
        // list yields that screen directly.
        if (i == notices.size()) {
            return last;
        }
        return new class_403(() -> client.method_1507(chain(client, notices, i + 1, last)),
                class_2561.method_43470("Generator Accelerator 2"),
                class_2561.method_43470(notices.get(i)));
    }
}
