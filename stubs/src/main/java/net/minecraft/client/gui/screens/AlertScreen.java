// Stand-in for Minecraft's AlertScreen: a message with one button that runs the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component messageText;

    public AlertScreen(Runnable callback, Component title, Component messageText) {
        super(title);
        this.callback = callback;
        this.messageText = messageText;
    }
}
