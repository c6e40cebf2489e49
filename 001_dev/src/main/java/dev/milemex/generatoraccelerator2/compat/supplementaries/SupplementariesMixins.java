/*
 * Decides once whether the barnacle mixins may apply. It fingerprints four methods of the growth
 * feature and two of the barnacle block and compares each with a stored value. codeKnown runs
 * check on its first call and keeps the answer in a volatile field. The first fingerprint that
 * differs is logged with its owner, method and the value found, and the answer becomes false, so
 * the feature keeps its own search.
 */
package dev.milemex.generatoraccelerator2.compat.supplementaries;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/**
 * Code-layout gate for the barnacle search: the mixins only apply when the fingerprinted
 * feature and block methods match the known code.
 */
public final class SupplementariesMixins {

    private static final Logger LOGGER = Ga2Log.get("Compat");

    public static final String MOD_ID = "supplementaries";

    public static final String FEATURE =
            "net.mehvahdjukaar.supplementaries.common.worldgen"
                    + ".BarnaclesMultifaceGrowthFeature";

    public static final String CONFIG = FEATURE + "$Config";

    public static final String BLOCK =
            "net.mehvahdjukaar.supplementaries.common.block.blocks.BarnaclesBlock";

    /**
     * Both mixins are gated together by the single answer from codeKnown.
     */
    public static final Set<String> MIXINS = Set.of(
            "dev.milemex.generatoraccelerator2.compat.supplementaries."
                    + "mixin.BarnaclesFeatureMixin",
            "dev.milemex.generatoraccelerator2.compat.supplementaries."
                    + "mixin.BarnaclesBlockInspectMixin");

    /**
     * The owner is a binary class name. The method is matched by name alone, because no descriptor
     * is stored.
     */
    private record Known(String owner, String method, String fingerprint) {
    }

    /**
     * The order matters: the feature methods are checked before the block methods, and the check
     * ends at the first mismatch.
     */
    private static final List<Known> KNOWN = List.of(
            new Known(FEATURE, "place", "a295f0a47db0a883"),
            new Known(FEATURE, "placeGrowthIfPossible", "2c01a8e528c3370b"),
            new Known(FEATURE, "cantBePlacedOn", "342450ddaa267c4b"),
            new Known(FEATURE, "isAirOrWater", "fd14d4f4126f2dfd"),
            new Known(BLOCK, "isValidStateForPlacement", "1f9647dca7958509"),
            new Known(BLOCK, "canBeAttachTo", "1ca4c52660a047d1"));

    /**
     * Null until the first check; volatile so a stored answer is seen by callers on other threads.
     */
    private static volatile Boolean known;

    private SupplementariesMixins() {
    }

    /** Whether every fingerprinted method matches the known code; cached after the first check. */
    public static boolean codeKnown() {
        Boolean k = known;
        if (k == null) {
            known = k = check();
        }
        return k;
    }

    private static boolean check() {
        // Class nodes are cached per owner within one check, so the feature class is read once for
        // its four methods and the block class once for its two.
        Map<String, ClassNode> nodes = new HashMap<>();
        for (Known k : KNOWN) {
            ClassNode node = nodes.computeIfAbsent(k.owner(), CodeShape::classNode);
            // The entries carry no descriptor, so null is passed in its place.
            String got = CodeShape.fingerprint(CodeShape.method(node, k.method(), null));
            // A single differing method is enough for the barnacles to keep their own search.
            if (!got.equals(k.fingerprint())) {
                LOGGER.info("{}.{}: unknown code ({}) -> barnacles use own search",
                        k.owner(), k.method(), got);
                return false;
            }
        }
        return true;
    }
}
