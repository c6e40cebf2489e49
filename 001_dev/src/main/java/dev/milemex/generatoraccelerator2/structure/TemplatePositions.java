package dev.milemex.generatoraccelerator2.structure;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;

/**
 * One shared {@link BlockPos} per distinct coordinate across template placements,
 * so repeated coordinates do not each allocate a new instance.
 *
 * <p>Striped rather than one lock: the stripe is picked from a mixed hash of the
 * packed coordinate.
 */
public final class TemplatePositions {
    private TemplatePositions() {}

    public static final boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.templatePositions"));

    /**
     * Upper bound on positions kept across all stripes; once a stripe holds its
     * share, new positions are still returned but no longer stored.
     */
    private static final int MAX = 2 * 1024 * 1024;
    /**
     * Must be a power of two, since the stripe is picked by masking the hash with STRIPES - 1.
     */
    private static final int STRIPES = 64;
    private static final Stripe[] TABLE = new Stripe[STRIPES];

    static {
        for (int i = 0; i < STRIPES; i++) TABLE[i] = new Stripe();
    }

    private static final class Stripe {
        /**
         * Each map is read and written only while holding its stripe's lock.
         */
        final Long2ObjectOpenHashMap<BlockPos> positions = new Long2ObjectOpenHashMap<>(256);
        long loaded;
        long shared;
    }

    /** The canonical position for these coordinates; never mutate it. */
    public static BlockPos of(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        // Mixed so that neighbouring coordinates spread over the stripes.
        int h = (int) HashCommon.mix(key);
        // With 64 stripes the low six bits of the mixed hash pick the stripe.
        Stripe stripe = TABLE[h & (STRIPES - 1)];
        synchronized (stripe) {
            // Every lookup is counted, whether shared or new.
            stripe.loaded++;
            BlockPos pos = stripe.positions.get(key);
            if (pos != null) {
                stripe.shared++;
                return pos;
            }
            pos = new BlockPos(x, y, z);
            // Each stripe is capped at MAX / 64, which is 32768 positions; past that new positions
            // are still returned but not kept, so later lookups allocate again.
            if (stripe.positions.size() < MAX / STRIPES) stripe.positions.put(key, pos);
            return pos;
        }
    }

    public static String counts() {
        long loaded = 0, shared = 0, distinct = 0;
        for (Stripe stripe : TABLE) {
            // Counters are read under each stripe's lock in turn, so the totals are not one
            // snapshot across all stripes.
            synchronized (stripe) {
                loaded += stripe.loaded;
                shared += stripe.shared;
                distinct += stripe.positions.size();
            }
        }
        return "template positions shared " + shared + " of " + loaded + " loaded (" + distinct + " distinct)";
    }
}
