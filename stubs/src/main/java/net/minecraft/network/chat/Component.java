// Stand-in for Minecraft's Component: a chat text, only the members this project calls.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
