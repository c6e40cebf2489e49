/*
 * Holds the Zeta and stone generator class names used for reflective loading, plus a check that
 * the hooked methods still have their expected code. codeKnown runs check once and caches the
 * result. check parses each owner class, compares each listed method's fingerprint with the
 * recorded one, and then rejects a stone generator that declares its own generateChunkPart or
 * forEachChunkBlock.
 */
package dev.milemex.generatoraccelerator2.compat.zeta;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/**
 * Zeta cluster class names, the mixins that target them, and a fingerprint check of the hooked
 * code. Unknown code leaves Zeta clusters on their own loop.
 */
public final class ZetaMixins {
    private static final Logger LOGGER = Ga2Log.get("Compat");

    public static final String CLUSTER_BASED = "org.violetmoon.zeta.world.generator.multichunk.ClusterBasedGenerator";
    public static final String MULTI_CHUNK = "org.violetmoon.zeta.world.generator.multichunk.MultiChunkFeatureGenerator";
    public static final String SHAPE = "org.violetmoon.zeta.world.generator.multichunk.ClusterShape";
    public static final String PROVIDER = "org.violetmoon.zeta.world.generator.multichunk.ClusterShape$Provider";
    public static final String CONTEXT = "org.violetmoon.zeta.world.generator.multichunk.ClusterBasedGenerator$IGenerationContext";

    public static final String QUARK_STONE = "org.violetmoon.quark.content.world.gen.BigStoneClusterGenerator";
    public static final String QUARK_STONE_CONTEXT = QUARK_STONE + "$1";
    /**
     * Name of the lambda body inside generateChunkPart, fingerprinted like the named methods.
     */
    public static final String LAMBDA = "lambda$generateChunkPart$0";

    public static final Set<String> MIXINS = Set.of(
            "dev.milemex.generatoraccelerator2.compat.zeta.mixin.ClusterBasedGeneratorMixin",
            "dev.milemex.generatoraccelerator2.compat.zeta.mixin.ZetaClustersInspectMixin",
            "dev.milemex.generatoraccelerator2.compat.quark.mixin.StoneClustersInspectMixin");

    /**
     * The methods are checked in list order, and the first fingerprint mismatch stops the check
     * with false.
     */
    private static final List<Known> KNOWN = List.of(
            new Known(CLUSTER_BASED, "generateChunkPart", "772e6a115c81dc67"),
            new Known(CLUSTER_BASED, LAMBDA, "d2e939bffbe989c4"),
            new Known(MULTI_CHUNK, "forEachChunkBlock", "53482f73d89345f2"),
            new Known(SHAPE, "isInside", "8d1aae04faf17606"),
            new Known(QUARK_STONE, "canPlaceBlock", "d6d6cdf5bbf64b33"),
            new Known(QUARK_STONE_CONTEXT, "canPlaceAt", "69ad5720a8175c30"));

    /**
     * Null until the first check has run. After that it holds the cached verdict.
     */
    private static volatile Boolean known;

    private ZetaMixins() {
    }

    /** Checked once and cached; logs the first mismatch found. */
    public static boolean codeKnown() {
        // Reading the volatile field once into a local makes the value tested and the value
        // returned the same.
        Boolean k = known;
        if (k == null) {
            known = k = check();
        }
        return k;
    }

    private static boolean check() {
        // Class nodes are cached per owner, so a class listed twice, such as CLUSTER_BASED, is
        // parsed only once.
        Map<String, ClassNode> nodes = new HashMap<>();
        for (Known k : KNOWN) {
            ClassNode node = nodes.computeIfAbsent(k.owner(), CodeShape::classNode);
            String got = CodeShape.fingerprint(CodeShape.method(node, k.method(), null));
            if (!got.equals(k.fingerprint())) {
                LOGGER.info("{}.{}: unknown code ({}) -> Zeta clusters use own loop", k.owner(), k.method(), got);
                return false;
            }
        }
        // QUARK_STONE has an entry in KNOWN, so its node is already in the map whenever this line
        // is reached.
        ClassNode stone = nodes.get(QUARK_STONE);
        // If the stone class declares either method itself, the base-class methods checked above
        // are not the ones that run for it.
        for (String own : List.of("generateChunkPart", "forEachChunkBlock")) {
            if (CodeShape.declares(stone, own)) {
                LOGGER.info("{} overrides {} -> Zeta clusters use own loop", QUARK_STONE, own);
                return false;
            }
        }
        return true;
    }

    private record Known(String owner, String method, String fingerprint) {
    }
}
