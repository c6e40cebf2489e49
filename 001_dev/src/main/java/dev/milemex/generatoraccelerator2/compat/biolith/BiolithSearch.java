package dev.milemex.generatoraccelerator2.compat.biolith;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.biome.BiomeConfig;
import dev.milemex.generatoraccelerator2.biome.FlatClimateTree;
import dev.milemex.generatoraccelerator2.biome.Ga2ClimateLeaf;
import dev.milemex.generatoraccelerator2.biome.Ga2ClimateTree;
import dev.milemex.generatoraccelerator2.biome.SearchTies;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

/**
 * Biolith's climate search answered over GA2's flat climate tree when the distance metric
 * is vanilla's, keeping Biolith's per-thread last-leaf state the way its own search does.
 * Returns null whenever the fast path can't answer, leaving the search to Biolith.
 */
public final class BiolithSearch {
    private BiolithSearch() {
    }

    private static final Logger LOGGER = Ga2Log.get("Compat");
    private static final String NODE = "net/minecraft/world/level/biome/Climate$RTree$Node";
    private static final String METRIC = "Lnet/minecraft/world/level/biome/Climate$DistanceMetric;";

    /** Requests answered by the fused search, and by Biolith's own. */
    public static final LongAdder FLAT = new LongAdder();
    public static final LongAdder BIOLITH = new LongAdder();

    /** Marks a flat tree whose leaves can't all be keyed by biome id. */
    private static final Object NO_KEYS = new Object();

    /** Whether a metric class is a lambda whose host only builds vanilla node-distance metrics. */
    private static final ClassValue<Boolean> VANILLA_METRIC = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return BiolithSearch.vanillaMetricClass(type);
        }
    };

    /** Biolith's sub-biome targets, read lazily and dropped on every new request round. */
    private static volatile Set<Object> leafBiomes;

    /** Used when Biolith reports no targets: every leaf read is trusted. */
    private static final Set<Object> ANY_BIOME = new HashSet<>();

    /** End biomes, always treated like sub-biome targets. */
    private static final Set<Object> END_BIOMES = Set.of(Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS,
            Biomes.END_MIDLANDS, Biomes.END_HIGHLANDS);

    /**
     * True unless the leaf holds a keyed biome that is neither one of Biolith's sub-biome
     * targets nor an end biome.
     */
    static boolean firstLeafRead(Climate.RTree.Leaf<?> leaf) {
        // The set is published once per request round; a racing thread may read it twice, which
        // only repeats the same lookup.
        Set<Object> biomes = leafBiomes;
        if (biomes == null) {
            biomes = BiolithAccess.subBiomeTargets();
            // A null target set from Biolith becomes ANY_BIOME, so later calls skip the lookup
            // until forgetRequests or forgetWorlds clears it.
            leafBiomes = biomes = biomes != null ? biomes : ANY_BIOME;
        }
        // Leaves whose value is not a holder, or whose holder has no key, always count as a first
        // read.
        if (biomes != ANY_BIOME && leaf.value instanceof Holder<?> holder) {
            var key = holder.unwrapKey();
            return key.isEmpty() || biomes.contains(key.get()) || END_BIOMES.contains(key.get());
        }
        return true;
    }

    /** Per-thread answers of the fused search, reused while the same leaves and distances come back. */
    private static final class LastAnswer {
        Object ultimate;
        Object penultimate;
        Object shape;
        Object answer;
        long du;
        long dp;
        int generation;             // a new world run must not reuse older answers
    }

    private static final ThreadLocal<LastAnswer> LAST = ThreadLocal.withInitial(LastAnswer::new);
    private static volatile int generation;

    public static void forgetWorlds() {
        generation++; // each thread resets its answer lazily
        leafBiomes = null;
    }

    /** The sub-biome targets are re-read on the next request. */
    public static void forgetRequests() {
        leafBiomes = null;
    }

    public static Object search(Climate.RTree<?> tree, Climate.TargetPoint target, Climate.DistanceMetric<?> metric) {
        Object answer = flatSearch(tree, target, metric);
        if (answer == null) {
            // A null answer tells the tie watcher this request left the fast path, so Biolith's
            // own search decides it.
            SearchTies.unsure(SearchTies.UNSEEN);
        }
        return answer;
    }

    private static Object flatSearch(Climate.RTree<?> tree, Climate.TargetPoint target,
                                     Climate.DistanceMetric<?> metric) {
        // Only vanilla node-distance metrics are answered here; any other metric could rank leaves
        // differently from the flat tree's distances.
        if (!BiomeConfig.flatClimateSearch() || metric == null || !VANILLA_METRIC.get(metric.getClass())) {
            return null;
        }
        BiolithAccess.Shape shape = BiolithAccess.shape();
        if (shape == null) return null;
        FlatClimateTree flat = ((Ga2ClimateTree) (Object) tree).ga2$flat();
        if (!flat.hasSubtrees()) return null;
        int[] keys = keys(flat);
        if (keys == null) return null;
        // Biolith's last-leaf fields are read and written the same way its own search does, so a
        // later fallback to Biolith sees consistent state.
        ThreadLocal[] lasts = lasts(flat, tree, shape);
        ThreadLocal ultimateLast = lasts[0];
        ThreadLocal penultimateLast = lasts[1];
        Climate.RTree.Leaf<?> ultimateBefore = (Climate.RTree.Leaf<?>) ultimateLast.get();
        Climate.RTree.Leaf<?> penultimateBefore = (Climate.RTree.Leaf<?>) penultimateLast.get();
        int u = id(flat, ultimateBefore);
        int p = id(flat, penultimateBefore);
        // A leaf remembered from another tree can't seed this search, so the whole request falls
        // back.
        if (u == -2 || p == -2) return null; // a remembered leaf that isn't in this tree

        // the GPU is only asked when the remembered leaves don't share a biome
        Climate.RTree.Leaf<?>[] handed = u >= 0 && p >= 0 && keys[u] == keys[p] ? null
                : BiomeHand.fittest(tree, target);
        // -2 here means no GPU answer, or a GPU leaf outside this flat tree; either way the CPU
        // search runs.
        int hu = handed == null ? -2 : id(flat, handed[0]);
        int hp = handed == null ? -2 : id(flat, handed[1]);
        // The GPU answer is used only with a valid ultimate leaf, and a penultimate that is either
        // absent (-1) or in this tree.
        boolean byGpu = hu >= 0 && hp != -2;
        int uId;
        int pId;
        long uDist;
        long pDist;
        if (byGpu) {
            uId = hu;
            pId = hp;
            uDist = flat.distanceTo(hu, target.temperature(), target.humidity(), target.continentalness(),
                    target.erosion(), target.depth(), target.weirdness());
            // With no penultimate leaf its distance is MAX_VALUE, though dp later becomes 0
            // because penultimate is then null.
            pDist = hp < 0 ? Long.MAX_VALUE
                    : flat.distanceTo(hp, target.temperature(), target.humidity(), target.continentalness(),
                    target.erosion(), target.depth(), target.weirdness());
        } else if (FlatClimateTree.COLUMNS) {
            FlatClimateTree.Fittest r = flat.fittestColumns(target.temperature(), target.humidity(),
                    target.continentalness(), target.erosion(), target.depth(), target.weirdness(), keys, u, p);
            uId = r.ids[0];
            pId = r.ids[1];
            uDist = r.distance[0];
            pDist = r.distance[1];
        } else {
            int[] ids = new int[2];
            long[] distance = new long[2];
            flat.searchFittest(target.temperature(), target.humidity(), target.continentalness(),
                    target.erosion(), target.depth(), target.weirdness(), keys, u, p, ids, distance);
            uId = ids[0];
            pId = ids[1];
            uDist = distance[0];
            pDist = distance[1];
        }
        // Tie checks run only on CPU answers; code 1 flags an ultimate leaf that may not be alone,
        // code 2 a penultimate whose biome may tie with the ultimate's.
        if (!byGpu && SearchTies.watching()) {
            long t0 = target.temperature();
            long t1 = target.humidity();
            long t2 = target.continentalness();
            long t3 = target.erosion();
            long t4 = target.depth();
            long t5 = target.weirdness();
            if (!flat.alone(t0, t1, t2, t3, t4, t5, uId, uId >= 0 && !firstLeafRead(flat.leaf(uId)))) {
                SearchTies.unsure(SearchTies.BIOLITH_FIRST);
            } else if (!flat.secondAlone(t0, t1, t2, t3, t4, t5, pId, keys,
                    keys[uId < 0 ? keys.length - 1 : uId])) {
                SearchTies.unsure(SearchTies.BIOLITH_SECOND);
            }
        }
        Climate.RTree.Leaf<?> ultimate = uId < 0 ? null : flat.leaf(uId);
        Climate.RTree.Leaf<?> penultimate = pId < 0 ? null : flat.leaf(pId);
        // Fields are written only on change, so an unchanged leaf causes no thread-local write.
        if (ultimate != ultimateBefore) {
            ultimateLast.set(ultimate);
        }
        if (penultimate != penultimateBefore) {
            penultimateLast.set(penultimate);
        }
        FLAT.increment();
        LastAnswer last = LAST.get();
        long du = uDist;
        // A missing penultimate leaf always carries distance 0, keeping the cached comparison
        // stable.
        long dp = penultimate == null ? 0L : pDist;
        int g = generation;
        // A changed generation clears this thread's cache, so answers from an older world are
        // never returned.
        if (last.generation != g) {
            last.penultimate = null;
            last.ultimate = null;
            last.answer = null;
            last.generation = g;
        }
        // The cached answer is reused only when both leaves, both distances and the shape match by
        // identity or value.
        if (last.answer != null && last.ultimate == ultimate && last.penultimate == penultimate && last.du == du
                && last.dp == dp && last.shape == shape) {
            return last.answer;
        }
        // A single-leaf answer is made when no penultimate exists, otherwise a pair answer with
        // both distances.
        Object answer = penultimate == null ? shape.single().make(ultimate, du)
                : shape.pair().make(ultimate, du, penultimate, dp);
        last.ultimate = ultimate;
        last.penultimate = penultimate;
        last.du = du;
        last.dp = dp;
        last.shape = shape;
        last.answer = answer;
        return answer;
    }

    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.biomes", 0);

    private static final AtomicLong SEEN = new AtomicLong();
    /** Verifier tallies: compared samples, and those where the answers differed. */
    public static final AtomicLong VERIFIED = new AtomicLong();
    public static final AtomicLong DIFFERING = new AtomicLong();

    /** Every VERIFY_EVERY-th request is sampled; off when the property is 0 or unset. */
    public static boolean sampleVerify() {
        // For example, with the property at 100 the 100th, 200th, ... calls return true.
        return VERIFY_EVERY > 0 && SEEN.incrementAndGet() % VERIFY_EVERY == 0;
    }

    /** The two per-thread last-leaf fields Biolith keeps for this tree. */
    public static Object[] lastAnswers(Climate.RTree<?> tree) {
        var shape = BiolithAccess.shape();
        return shape == null ? null : new Object[]{shape.ultimateLast(tree).get(), shape.penultimateLast(tree).get()};
    }

    public static void restoreLastAnswers(Climate.RTree<?> tree, Object[] saved) {
        var shape = BiolithAccess.shape();
        if (shape == null || saved == null) return;
        shape.ultimateLast(tree).set(saved[0]);
        shape.penultimateLast(tree).set(saved[1]);
    }

    public static void compare(Object fused, Object[] lastFused, Object vanilla, Object[] lastVanilla,
                               Climate.TargetPoint target) {
        VERIFIED.incrementAndGet();
        // A match needs equal answers and the same last leaves by identity; a null saved pair
        // always counts as differing.
        boolean same = Objects.equals(fused, vanilla) && lastFused != null && lastVanilla != null
                && lastFused[0] == lastVanilla[0] && lastFused[1] == lastVanilla[1];
        // Only the first 10 mismatches are logged; every mismatch is still counted.
        if (!same && DIFFERING.incrementAndGet() <= 10) {
            Ga2Log.get("Verify").warn("Biolith search mismatch at {}: GA2 {} (last {}), Biolith {} (last {})",
                    target, fused, Arrays.toString(lastFused), vanilla, Arrays.toString(lastVanilla));
        }
    }

    /** The leaf's index in the flat tree, -1 for no leaf, -2 for a leaf of another tree. */
    private static int id(FlatClimateTree flat, Climate.RTree.Leaf<?> leaf) {
        if (leaf == null) {
            return -1;
        }
        int id = ((Ga2ClimateLeaf) (Object) leaf).ga2$index();
        // The stored index is trusted only if it is in range and the flat tree holds that very
        // leaf at it.
        return id >= 0 && id < flat.nodes() && flat.leaf(id) == leaf ? id : -2;
    }

    /** Per-node biome numbers, cached on the flat tree; the extra last slot is the "no leaf" key. */
    private static int[] keys(FlatClimateTree flat) {
        Object data = flat.compatData;
        if (data instanceof int[] keys) {
            return keys;
        }
        if (data == NO_KEYS) {
            return null;
        }
        int nodes = flat.nodes();
        // The extra slot at index nodes is the key used when there is no ultimate leaf.
        int[] built = new int[nodes + 1];
        Map<Identifier, Integer> numbers = new HashMap<>();
        // Number 0 is reserved for the "biolith:null" id, so real biome ids start at 1 unless a
        // biome has that id.
        numbers.put(Identifier.fromNamespaceAndPath("biolith", "null"), 0);
        built[nodes] = 0;
        for (int id = 0; id < nodes; id++) {
            Climate.RTree.Leaf<?> leaf = flat.leaf(id);
            if (leaf == null) {
                continue;
            }
            if (!(leaf.value instanceof Holder<?> holder)) {
                // One unkeyed leaf marks the whole tree NO_KEYS, so later calls fail fast without
                // rescanning.
                flat.compatData = NO_KEYS;
                return null;
            }
            Optional<? extends ResourceKey<?>> key = holder.unwrapKey();
            if (key.isEmpty()) {
                flat.compatData = NO_KEYS;
                return null;
            }
            // Leaves sharing a biome id get the same number, so key equality means the same biome.
            built[id] = numbers.computeIfAbsent(key.get().identifier(), k -> numbers.size());
        }
        flat.compatData = built;
        return built;
    }

    /** Biolith's two last-leaf fields for the tree, kept on the flat tree when the shape says they never change. */
    private static ThreadLocal[] lasts(FlatClimateTree flat, Climate.RTree<?> tree, BiolithAccess.Shape shape) {
        if (flat.compatFields instanceof ThreadLocal[] kept) {
            return kept;
        }
        ThreadLocal[] read = {shape.ultimateLast(tree), shape.penultimateLast(tree)};
        // The fields are cached on the flat tree only when the shape reports them fixed; otherwise
        // they are read each call.
        if (shape.fixed()) {
            flat.compatFields = read;
        }
        return read;
    }

    /**
     * Reads the lambda's host class: every distance metric it creates must be a plain
     * reference to the node's own distance method.
     */
    private static boolean vanillaMetricClass(Class<?> type) {
        String name = type.getName();
        int lambda = name.indexOf("$$Lambda");
        // Only lambda classes implementing DistanceMetric qualify; index 0 would leave no host
        // name.
        if (lambda <= 0 || !Climate.DistanceMetric.class.isAssignableFrom(type)) {
            return false;
        }
        String host = name.substring(0, lambda).replace('.', '/');
        // A class with no loader is read through the system class loader.
        ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader()
                : ClassLoader.getSystemClassLoader();
        try (InputStream in = loader.getResourceAsStream(host + ".class")) {
            if (in == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            int metrics = 0;
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof InvokeDynamicInsnNode indy
                            && Names.mojangDesc(Type.getReturnType(indy.desc).getDescriptor()).equals(METRIC)) {
                        if (!indy.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                                || indy.bsmArgs.length < 2 || !(indy.bsmArgs[1] instanceof Handle h)
                                || h.getTag() != Opcodes.H_INVOKEVIRTUAL
                                || !Names.mojangClass(h.getOwner()).equals(NODE)
                                || !Names.mojangMethod(h.getName()).equals("distance")
                                || !h.getDesc().equals("([J)J")) {
                            LOGGER.info("{}: non-vanilla climate distance metric -> Biolith's own search", host);
                            return false;
                        }
                        metrics++;
                    }
                }
            }
            // A host that builds no distance metric at all is not treated as vanilla.
            return metrics > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
