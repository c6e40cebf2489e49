/*
 * Decides once whether the stripe noise mixin may apply by fingerprinting seven methods of the
 * noise class and comparing each result with a stored value. codeKnown runs check on its first
 * call and keeps the answer in a volatile field. The first fingerprint that differs is logged with
 * the method and the value found, and the answer becomes false.
 */
package dev.milemex.generatoraccelerator2.compat.spelunkery;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/**
 * Code-layout gate for the stripe feature's shared noise cells: the mixin only applies
 * when the fingerprinted FastNoiseLite methods match the known code.
 */
public final class SpelunkeryMixins {

    private static final Logger LOGGER = Ga2Log.get("Compat");

    public static final String MOD_ID = "spelunkery";

    public static final String NOISE =
            "com.ordana.spelunkery.worldgen.feature_configs.util.FastNoiseLite";

    public static final String STRIPES_MIXIN =
            "dev.milemex.generatoraccelerator2.compat.spelunkery.mixin."
                    + "BlockStripeFeatureMixin";

    /**
     * Each entry holds a method name, its JVM descriptor and the expected fingerprint. The list
     * order decides which mismatch gets logged, because check stops at the first one.
     */
    private static final List<String[]> KNOWN = List.of(
            new String[]{"GetNoise", "(DDD)F", "e855951230ef5de1"},
            new String[]{"GenNoiseSingle", "(IDDD)F", "c29484adb6964b6d"},
            new String[]{"SingleCellular", "(IDDD)F", "2c219c82529d932d"},
            new String[]{"Hash", "(IIII)I", "0a981efbea12c602"},
            new String[]{"FastRound", "(D)I", "611e2d14d80a25c0"},
            new String[]{"FastMin", "(FF)F", "2268dda849367e54"},
            new String[]{"FastMax", "(FF)F", "632d65ab5782a4f2"});

    /**
     * Null means no check has run yet. Volatile makes a stored answer visible to callers on other
     * threads.
     */
    private static volatile Boolean known;

    private SpelunkeryMixins() {
    }

    /**
     * Whether every fingerprinted FastNoiseLite method matches the known code.
     * Cached after the first check.
     */
    public static boolean codeKnown() {
        Boolean k = known;
        // Only the first call, or calls that race with it, reach check. Later calls return the
        // stored value.
        if (k == null) {
            known = k = check();
        }
        return k;
    }

    private static boolean check() {
        // The class node is loaded once and shared by all seven method lookups.
        ClassNode node = CodeShape.classNode(NOISE);
        for (String[] m : KNOWN) {
            String got = CodeShape.fingerprint(CodeShape.method(node, m[0], m[1]));
            // One differing method is enough to turn the shared cells off for the stripe feature.
            if (!got.equals(m[2])) {
                LOGGER.info("{}.{}{}: unknown code ({}) -> fused cellular noise off, "
                        + "stripes use own noise", NOISE, m[0], m[1], got);
                return false;
            }
        }
        return true;
    }
}
