// Stand-in for Minecraft's PaletteResize: only the members this project calls.
package net.minecraft.world.level.chunk;

/** Called by a full palette to grow its container; returns the new id of the value. */
public interface PaletteResize<T> {
    int onResize(int bits, T value);

    static <T> PaletteResize<T> noResizeExpected() {
        return (bits, value) -> {
            throw new IllegalArgumentException("Unexpected palette resize, bits = " + bits + ", added value = " + value);
        };
    }
}
