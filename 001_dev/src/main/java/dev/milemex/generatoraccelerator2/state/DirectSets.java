package dev.milemex.generatoraccelerator2.state;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/**
 * Direct holder set membership as a long[] bitset, indexed by a per-ResourceKey direct index.
 *
 * The fast path only applies when every contained holder is exactly {@code Holder.Reference}
 * with a known key; otherwise the vanilla path is used.
 */
public final class DirectSets {

    private static final Logger LOGGER = Ga2Log.get("State");
    private DirectSets() {}

    /** Provisioning mode: off (vanilla), key (known equals/hashCode/getKey shape), identity (no overrides). */
    public static final int OFF = 0, KEY = 1, IDENTITY = 2;

    /**
     * The three constants are fingerprints compared with the CodeShape output for equals, hashCode
     * and getKey; all three must match for KEY mode.
     */
    private static final String NEOFORGE_EQUALS = "7d62267ee3bcc958";
    private static final String NEOFORGE_HASH_CODE = "144768d8c639ceb3";
    private static final String NEOFORGE_GET_KEY = "5d553308fad1de30";

    /**
     * Fixed once at class load, so the mode never changes during a run.
     */
    public static final int MODE = mode();

    private static int mode() {
        if (!StateFast.ENABLED) return OFF;
        boolean equals = declares("equals", Object.class);
        boolean hashCode = declares("hashCode");
        // Reference does not override equals/hashCode: comparison is by identity.
        if (!equals && !hashCode) return IDENTITY;
        String owner = Holder.Reference.class.getName();
        ClassNode node = CodeShape.classNode(owner);
        String e = CodeShape.fingerprint(CodeShape.method(node, "equals", "(Ljava/lang/Object;)Z"));
        String h = CodeShape.fingerprint(CodeShape.method(node, "hashCode", "()I"));
        String k = CodeShape.fingerprint(CodeShape.method(node, "getKey", "()Lnet/minecraft/resources/ResourceKey;"));
        if (e.equals(NEOFORGE_EQUALS) && h.equals(NEOFORGE_HASH_CODE) && k.equals(NEOFORGE_GET_KEY)) return KEY;
        LOGGER.info("Holder.Reference compares in an unknown way (equals {}, hashCode {}, getKey {}) -> " +
            "direct holder sets by vanilla", e, h, k);
        return OFF;
    }

    /**
     * Only methods declared on Holder.Reference itself count; inherited ones are not seen by
     * getDeclaredMethod.
     */
    private static boolean declares(String name, Class<?>... args) {
        try {
            return Holder.Reference.class.getDeclaredMethod(name, args) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Access to a holder's key, or null if it has none. */
    public interface Keyed {
        ResourceKey<?> ga2$keyOrNull();
    }

    /** Direct index stored on a ResourceKey; 0 = not yet assigned. */
    public interface Indexed {
        int ga2$directIndex();
        void ga2$setDirectIndex(int index);
    }

    /** Returned when the fast path does not apply; callers fall back to vanilla. */
    public static final long[] VANILLA = new long[0];

    /**
     * Starts at 1 because 0 on a key means no index assigned yet.
     */
    private static int next = 1;

    public static long[] bits(List<? extends Holder<?>> contents) {
        for (Holder<?> h : contents) {
            // Only exact Holder.Reference instances with a key qualify; subclasses may behave differently.
            if (h == null || h.getClass() != Holder.Reference.class || ((Keyed) h).ga2$keyOrNull() == null) return VANILLA;
        }
        // Indexes are assigned under the class lock so two threads never hand out the same number
        // or skip one.
        int max = 0;
        synchronized (DirectSets.class) {
            for (Holder<?> h : contents) {
                Indexed k = (Indexed) ((Keyed) h).ga2$keyOrNull();
                int i = k.ga2$directIndex();
                if (i == 0) {
                    i = next++;
                    k.ga2$setDirectIndex(i);
                }
                max = Math.max(max, i);
            }
        }
        // One word per 64 indexes; with max index 130 this gives 130 >>> 6 = 2, so 3 longs. Bit 0
        // is never set.
        long[] bits = new long[(max >>> 6) + 1];
        for (Holder<?> h : contents) {
            int i = ((Indexed) ((Keyed) h).ga2$keyOrNull()).ga2$directIndex();
            // Java masks the shift to the low 6 bits, so index 70 sets bit 6 of word 1.
            bits[i >>> 6] |= 1L << i;
        }
        return bits;
    }

    /** Membership answer: NO is certain, YES is certain, ASK defers to vanilla. */
    public static final int NO = 0, YES = 1, ASK = 2;

    /**
     * A key with index 0 was never part of any built set, so it is answered NO without a lookup.
     */
    public static int answer(int mode, long[] bits, ResourceKey<?> key) {
        int i = ((Indexed) key).ga2$directIndex();
        int w = i >>> 6;
        if (i == 0 || w >= bits.length || (bits[w] & (1L << i)) == 0L) return NO;
        // Presence is only certain in KEY mode; otherwise the caller asks vanilla.
        return mode == KEY ? YES : ASK;
    }
}
