// Stand-in for Minecraft's PalettedContainerRO: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> filter);

    PackedData<T> pack(Strategy<T> strategy);

    void write(net.minecraft.network.FriendlyByteBuf buf);

    int getSerializedSize();

    /** The palette's entries and the packed ids; bitsPerEntry is -1 when not known. */
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage, int bitsPerEntry) {
        public static final int UNKNOWN_BITS = -1;

        public PackedData(List<T> paletteEntries, Optional<LongStream> storage) {
            this(paletteEntries, storage, UNKNOWN_BITS);
        }
    }
}
