// Stand-in for Minecraft's Strategy (how a paletted container sizes its palette): only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public abstract class Strategy<T> {
    private static final Palette.Factory SINGLE_VALUE = SingleValuePalette::create;
    private static final Palette.Factory LINEAR = LinearPalette::create;
    private static final Palette.Factory HASHMAP = HashMapPalette::create;

    private final IdMap<T> globalMap;
    private final GlobalPalette<T> globalPalette;
    private final int sizeBits;
    private final int globalBits;

    protected Strategy(IdMap<T> globalMap, int sizeBits) {
        this.globalMap = globalMap;
        this.globalPalette = new GlobalPalette<>(globalMap);
        this.sizeBits = sizeBits;
        this.globalBits = ceillog2(globalMap.size());
    }

    /** Sections of 16^3 block states: single value, linear up to 4 bits, hash map up to 8, then global. */
    public static <T> Strategy<T> createForBlockStates(IdMap<T> map) {
        return new Strategy<T>(map, 4) {
            @Override
            public Configuration getConfigurationForBitCount(int bits) {
                return switch (bits) {
                    case 0 -> new Configuration.Simple(SINGLE_VALUE, 0);
                    case 1, 2, 3, 4 -> new Configuration.Simple(LINEAR, 4);
                    case 5, 6, 7, 8 -> new Configuration.Simple(HASHMAP, bits);
                    default -> new Configuration.Global(globalBits(), bits);
                };
            }
        };
    }

    /** Sections of 4^3 biomes: single value, linear up to 3 bits, then global. */
    public static <T> Strategy<T> createForBiomes(IdMap<T> map) {
        return new Strategy<T>(map, 2) {
            @Override
            public Configuration getConfigurationForBitCount(int bits) {
                return switch (bits) {
                    case 0 -> new Configuration.Simple(SINGLE_VALUE, 0);
                    case 1, 2, 3 -> new Configuration.Simple(LINEAR, bits);
                    default -> new Configuration.Global(globalBits(), bits);
                };
            }
        };
    }

    static int ceillog2(int n) { return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1); }

    public int entryCount() { return 1 << sizeBits * 3; }

    public int getIndex(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }

    public IdMap<T> globalMap() { return globalMap; }

    public GlobalPalette<T> globalPalette() { return globalPalette; }

    protected int globalBits() { return globalBits; }

    public abstract Configuration getConfigurationForBitCount(int bits);

    public Configuration getConfigurationForPaletteSize(int size) { return getConfigurationForBitCount(ceillog2(size)); }
}
