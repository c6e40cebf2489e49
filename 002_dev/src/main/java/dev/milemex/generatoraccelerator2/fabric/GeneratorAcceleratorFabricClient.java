/*
 * Shows pending notices from Notices as a series of alert screens, and does so the first time a
 * title screen finishes initializing. The flag is set before the notices are taken, so later title
 * screens never check again, even when the list was empty. chain builds each alert only when the
 * one before it is confirmed. Confirming alert i opens alert i+1, and after the last alert the
 * original title screen comes back.
 */
package dev.milemex.generatoraccelerator2.fabric;

import dev.milemex.generatoraccelerator2.Notices;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Client entry point: replays deferred notices once the title screen first opens.
 */
public final class GeneratorAcceleratorFabricClient implements ClientModInitializer {

    /**
     * Static, so it stays true for the rest of the client process once the first title screen has
     * been seen.
     */
    private static boolean checked;

    @Override
    public void onInitializeClient() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (checked || !(screen instanceof TitleScreen)) return;
            checked = true;

            List<String> notices = Notices.take();
            if (notices.isEmpty()) return;

            // The screen change is queued on the client rather than made directly inside the init
            // callback.
            client.schedule(() -> client.setScreen(chain(client, notices, 0, screen)));
        });
    }

    /** Builds a nested chain of alert screens that returns to {@code last} at the end. */
    private static Screen chain(Minecraft client, List<String> notices, int i, Screen last) {
        // For example, with two notices, index 0 and index 1 build alerts and index 2 returns
        // last.
        if (i == notices.size()) return last;
        return new AlertScreen(
                () -> client.setScreen(chain(client, notices, i + 1, last)),
                Component.literal("Generator Accelerator 2"),
                Component.literal(notices.get(i)));
    }
}
