// Stand-in for Minecraft's MutableComponent: here a component holding one literal text.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * Gives just the text here; Minecraft's toString gives a structured form.
     */
    @Override
    public String toString() {
        return text;
    }
}
