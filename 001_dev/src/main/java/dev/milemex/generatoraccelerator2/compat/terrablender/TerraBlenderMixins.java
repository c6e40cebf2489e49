package dev.milemex.generatoraccelerator2.compat.terrablender;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * TerraBlender's mixins that GA2 handles, and the check of TerraBlender's region climate
 * search that GA2's own region search mixin relies on.
 */
public final class TerraBlenderMixins {
    private TerraBlenderMixins() {}

    public static final String MOD_ID = "terrablender";

    /** GA2's own mixin on TerraBlender's parameter list region search. */
    public static final String REGION_SEARCH_MIXIN =
        "dev.milemex.generatoraccelerator2.compat.terrablender.mixin.ParameterListRegionSearchMixin";

    public static final String BIOME_SOURCE = "terrablender.mixin.MixinMultiNoiseBiomeSource";
    public static final String BIOME_STEP = "terrablender.mixin.MixinNoiseBasedChunkGenerator";

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(MOD_ID, "gpu.biomes", BIOME_SOURCE, Set.of("getNoiseBiome"),
            "TerraBlender's biome regions still work. The GPU places each region's biomes the same way."),
        new KnownMixins.Entry(MOD_ID, "gpu.biomes", BIOME_STEP, Set.of("modifyBiomeSource"),
            "TerraBlender's biome regions still work. The GPU uses TerraBlender's own region map."),
        // A surface biome other mods ask about outside the decorated chunks is answered
        // by TerraBlender's code once and kept.
        new KnownMixins.Entry(MOD_ID, "biomes.regionAnswers", BIOME_SOURCE, Set.of("getNoiseBiome"),
            "TerraBlender's biome regions still work. A biome that other mods ask for "
                + "outside the chunks being decorated is looked up once with TerraBlender's "
                + "code and kept."));

    // ── region-search verification (GA2's own mixin into TB's ParameterList) ──

    private static final String RTREE = "net/minecraft/world/level/biome/Climate$RTree";
    /**
     * Internal names use slashes and $ separators, matching ASM owners after mapping to Mojang
     * names.
     */
    private static final String NODE = RTREE + "$Node";

    /** Set by {@link #check}. */
    private static volatile boolean distanceSearch;

    public static boolean distanceSearch() { return distanceSearch; }

    /**
     * Every how many columns a region search is checked against vanilla's, from
     * {@code -Dgeneratoraccelerator2.verify.biomes=N}; 0 turns checking off.
     */
    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.biomes", 0);
    /**
     * Shared counter across threads: with VERIFY_EVERY = 100, calls 100, 200, 300 are sampled.
     */
    private static final java.util.concurrent.atomic.AtomicLong SEEN = new java.util.concurrent.atomic.AtomicLong();
    /** Sampled columns checked - and those whose tree search disagreed with vanilla's. */
    public static final java.util.concurrent.atomic.AtomicLong VERIFIED = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong DIFFERING = new java.util.concurrent.atomic.AtomicLong();

    /** Whether this column should be checked: 1 in {@code VERIFY_EVERY}, never when it is 0. */
    public static boolean sampleVerify() {
        // The 0 test comes first, so checking off never increments SEEN or divides by zero.
        return VERIFY_EVERY > 0 && SEEN.incrementAndGet() % VERIFY_EVERY == 0;
    }

    /** A sampled column, compared against vanilla's answer at the same point. Mismatches are
     *  counted, not thrown; the first ten are logged. */
    public static void verified(boolean same, Object target) {
        VERIFIED.incrementAndGet();
        // DIFFERING is counted on every mismatch, but only mismatches 1 to 10 are logged.
        if (!same && DIFFERING.incrementAndGet() <= 10) {
            dev.milemex.generatoraccelerator2.Ga2Log.get("Verify")
                .warn("TerraBlender region search mismatch vs vanilla at {}", target);
        }
    }

    /**
     * Reads TerraBlender's {@code findValuePositional}: the region climate search counts as a
     * distance search only when it calls {@code RTree.search} at least once and every such
     * call takes a {@code Node::distance} method reference.
     */
    public static void check(org.objectweb.asm.tree.ClassNode parameterList) {
        // Every method named findValuePositional is scanned, whatever its descriptor.
        int searches = 0;
        boolean all = true;
        for (org.objectweb.asm.tree.MethodNode m : parameterList.methods) {
            if (!m.name.equals("findValuePositional")) continue;
            for (org.objectweb.asm.tree.AbstractInsnNode insn = m.instructions.getFirst(); insn != null;
                 insn = insn.getNext()) {
                // Owner and name are mapped to Mojang names first, so the match works under any
                // runtime mapping.
                if (insn instanceof org.objectweb.asm.tree.MethodInsnNode call
                    && dev.milemex.generatoraccelerator2.platform.Names.mojangClass(call.owner)
                        .equals(RTREE)
                    && dev.milemex.generatoraccelerator2.platform.Names.mojangMethod(call.name)
                        .equals("search")) {
                    searches++;
                    // The distance reference must be the executing instruction right before the
                    // search call, i.e. its last pushed argument.
                    all &= isNodeDistance(previous(insn));
                }
            }
        }
        // No search call at all counts as unknown shape, as does any search taking a different
        // argument.
        distanceSearch = searches > 0 && all;
        if (!distanceSearch) {
            dev.milemex.generatoraccelerator2.Ga2Log.get("Compat")
                .info("TerraBlender region climate search: unknown shape ({} searches) -> own tree walk", searches);
        }
    }

    /** The previous instruction that actually executes. */
    private static org.objectweb.asm.tree.AbstractInsnNode previous(
        org.objectweb.asm.tree.AbstractInsnNode insn) {
        org.objectweb.asm.tree.AbstractInsnNode p = insn.getPrevious();
        while (p != null && p.getOpcode() < 0) p = p.getPrevious();
        return p;
    }

    /**
     * Whether {@code insn} is an invokedynamic whose implementation handle is the virtual
     * {@code Climate$RTree$Node.distance([J)J}.
     */
    private static boolean isNodeDistance(org.objectweb.asm.tree.AbstractInsnNode insn) {
        // bsmArgs[1] is the implementation handle in a LambdaMetafactory bootstrap; a shorter list
        // or a different kind fails the check.
        if (!(insn instanceof org.objectweb.asm.tree.InvokeDynamicInsnNode indy) || indy.bsmArgs.length < 2
            || !(indy.bsmArgs[1] instanceof org.objectweb.asm.Handle impl)) return false;
        // The descriptor ([J)J means a long array in, a long out.
        return impl.getTag() == org.objectweb.asm.Opcodes.H_INVOKEVIRTUAL
            && dev.milemex.generatoraccelerator2.platform.Names.mojangClass(impl.getOwner())
                .equals(NODE)
            && dev.milemex.generatoraccelerator2.platform.Names.mojangMethod(impl.getName()).equals("distance")
            && impl.getDesc().equals("([J)J");
    }
}
