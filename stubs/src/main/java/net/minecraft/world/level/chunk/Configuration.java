// Stand-in for Minecraft's Configuration (a palette kind and its bit width): only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;

public interface Configuration {
    boolean alwaysRepack();

    int bitsInMemory();

    int bitsInStorage();

    <T> Palette<T> createPalette(Strategy<T> strategy, List<T> values);

    /** A local palette made by its factory, stored with the given bits. */
    record Simple(Palette.Factory factory, int bits) implements Configuration {
        @Override public boolean alwaysRepack() { return false; }
        @Override public int bitsInMemory() { return bits; }
        @Override public int bitsInStorage() { return bits; }
        @Override public <T> Palette<T> createPalette(Strategy<T> strategy, List<T> values) { return factory.create(bits, values); }
    }

    /** The strategy's global palette; storage for a repack uses the given bits. */
    record Global(int bitsInMemory, int bitsInStorage) implements Configuration {
        @Override public boolean alwaysRepack() { return true; }
        @Override public <T> Palette<T> createPalette(Strategy<T> strategy, List<T> values) { return strategy.globalPalette(); }
    }
}
