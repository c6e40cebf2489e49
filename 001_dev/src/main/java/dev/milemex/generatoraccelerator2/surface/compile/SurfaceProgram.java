package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.features.region.TagEpoch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The lowered surface-rule program: a mirror-IR tree built once, plus the registries its opaque and
 * extern leaves index into.
 *
 * <p>Two evaluators are derived from the tree: the {@link Interpreter} and the {@link #compiled()}
 * evaluator, whose only producer is {@link SurfaceCompiler}. {@link #forBiome} compiles per-biome folds
 * of the same tree. Anything lowering to an opaque leaf is evaluated through vanilla's own rule sources.
 */
public final class SurfaceProgram {

    public final Ir.Rule root;
    public final List<Object> opaques;
    public final List<SurfaceExtern.Rule> externRules;
    public final List<SurfaceExtern.Cond> externConds;
    private final List<BooleanSupplier> guards;

    /** Whether every guard recorded during lowering still holds. */
    public boolean guardsHold() {
        for (BooleanSupplier g : guards) {
            if (!g.getAsBoolean()) return false;
        }
        return true;
    }
    /** One membership test per biome slot, indexed by the slot a biome leaf carries. */
    public final List<Predicate<Holder<Biome>>> biomeTests;
    public final List<ResourceKey<NormalNoise.NoiseParameters>> noiseKeys;
    public final List<SurfaceRules.VerticalGradientConditionSource> gradients;
    public final List<VerticalAnchor> anchors;
    public final int condCount;
    public final boolean hasOpaque;
    public final Interpreter interpreter;

    /** The compiled evaluator, built lazily by {@link #compiled()}. */
    private volatile Evaluator compiled;

    /** Deep plans cached per (minY, maxY, gradient bounds, anchor heights) key. */
    final Map<String, DeepPlan> deepPlans = new java.util.concurrent.ConcurrentHashMap<>();

    private SurfaceProgram(final Lowering lowering, final Ir.Rule root) {
        this.root = root;
        this.opaques = java.util.Collections.unmodifiableList(lowering.opaques);
        this.externRules = List.copyOf(lowering.externRules);
        this.externConds = List.copyOf(lowering.externConds);
        this.guards = List.copyOf(lowering.guards);
        this.biomeTests = java.util.Collections.unmodifiableList(lowering.biomeTests);
        this.noiseKeys = java.util.Collections.unmodifiableList(lowering.noiseKeys);
        this.gradients = java.util.Collections.unmodifiableList(lowering.gradients);
        this.anchors = java.util.Collections.unmodifiableList(lowering.anchors);
        this.condCount = lowering.nextId;
        this.hasOpaque = !lowering.opaques.isEmpty();
        this.interpreter = new Interpreter(this);
    }

    /**
     * A per-biome specialization sharing every registry with its parent but carrying a smaller root --
     * how {@link #forBiome} builds a folded program without re-running registry deduplication.
     */
    private SurfaceProgram(final SurfaceProgram parent, final Ir.Rule root) {
        this.root = root;
        this.opaques = parent.opaques;
        this.externRules = parent.externRules;
        this.externConds = parent.externConds;
        this.guards = parent.guards;
        this.biomeTests = parent.biomeTests;
        this.noiseKeys = parent.noiseKeys;
        this.gradients = parent.gradients;
        this.anchors = parent.anchors;
        this.condCount = parent.condCount;
        this.hasOpaque = parent.hasOpaque;
        this.interpreter = new Interpreter(this);
    }

    /**
     * Per-biome evaluators for the current tag epoch, keyed by biome identity. Rebuilt on write and
     * published by the volatile swap in {@link #keep}, so lookups take no lock.
     */
    private volatile Map<Holder<Biome>, Evaluator> byBiome = new IdentityHashMap<>();

    /**
     * Evaluators keyed by the vector of leaf verdicts a biome answers, so biomes answering alike share
     * one fold.
     */
    private final Map<BitSet, Evaluator> byAnswers = new java.util.concurrent.ConcurrentHashMap<>();

    /** Folded roots compiled for this generator, keyed structurally; mutated only under {@code this}. */
    private final Map<Ir.Rule, Evaluator> byFolded = new HashMap<>();

    /** {@link #forBiome} calls served by an already compiled or in-flight compile of the same fold. */
    public static final java.util.concurrent.atomic.LongAdder BIOME_PROGRAMS_SHARED =
        new java.util.concurrent.atomic.LongAdder();

    /** The {@link TagEpoch} stamp the per-biome caches were filled under. */
    private volatile int byBiomeEpoch = TagEpoch.current();

    /** {@link #forBiome} compiles. */
    public static final java.util.concurrent.atomic.LongAdder BIOME_PROGRAMS =
        new java.util.concurrent.atomic.LongAdder();

    /** Every {@link #forBiome} call -- the number the fold cache is amortizing. */
    public static final java.util.concurrent.atomic.LongAdder BIOME_PICKS =
        new java.util.concurrent.atomic.LongAdder();

    /**
     * The per-biome specialization for a biome: biome leaves constant-fold to that biome's leaf
     * verdicts, and the folded root is compiled on its own so the dead branches never cost a leaf
     * evaluation. All caches are dropped when the tag epoch changes; concurrent callers needing the same
     * fold join a single compile.
     */
    public Evaluator forBiome(final Holder<Biome> biome) {
        BIOME_PICKS.increment();
        final int epoch = TagEpoch.current();
        // Fast path with no lock: a stale epoch is treated as a miss so a biome never gets an
        // evaluator folded under old tag membership.
        Evaluator e = epoch == byBiomeEpoch ? byBiome.get(biome) : null;
        if (e != null) return e;
        // The answer vector is computed outside the lock because biome tests may touch tags; two
        // biomes with equal bits fold identically, so the bitset is the sharing key.
        final BitSet answers = new BitSet(biomeTests.size());
        for (int slot = 0; slot < biomeTests.size(); slot++) {
            if (biomeTests.get(slot).test(biome)) answers.set(slot);
        }
        synchronized (this) {
            // The first caller to see a new epoch drops every cache, including in-flight compile
            // futures, so nothing built under the old epoch is reused; producers of old compiles
            // still finish but their results are not stored.
            if (epoch != byBiomeEpoch) {
                byBiome = new IdentityHashMap<>();
                byAnswers.clear();
                byFolded.clear();
                compiling.clear();
                byBiomeEpoch = epoch;
            }
            e = byBiome.get(biome);
            // A biome with a new identity but known answers reuses the existing fold and is
            // recorded under its own identity for the lock-free path next time.
            if (e == null && (e = byAnswers.get(answers)) != null) {
                keep(epoch, biome, answers, e);
            }
        }
        if (e != null) return e;
        // Folding runs outside the lock; folded roots are compared structurally, so different
        // answer vectors that prune to the same tree still share one compile below.
        final Ir.Rule folded = BiomeFold.fold(root, answers);
        java.util.concurrent.CompletableFuture<Evaluator> mine = null;
        java.util.concurrent.CompletableFuture<Evaluator> theirs;
        synchronized (this) {
            // Under a changed epoch byFolded has been cleared, so the epoch check only stops a
            // late caller from reading a map refilled for another epoch.
            e = epoch == byBiomeEpoch ? byFolded.get(folded) : null;
            theirs = e != null ? null : compiling.get(folded);
            // Exactly one caller registers a future per fold structure and becomes the producer;
            // everyone else joins it.
            if (e == null && theirs == null) compiling.put(folded, mine = new java.util.concurrent.CompletableFuture<>());
        }
        if (e == null && mine != null) {
            try {
                // The compile runs outside the lock so joiners and unrelated biomes are not
                // blocked by a long compile.
                e = SurfaceCompiler.compile(new SurfaceProgram(this, folded));
            } catch (RuntimeException | Error caught) {
                mine.completeExceptionally(caught);
                // The failed future is removed so a later call can retry the compile instead of
                // rejoining the failure; the two-argument remove leaves a newer producer's future
                // alone.
                synchronized (this) { compiling.remove(folded, mine); }
                throw caught;
            }
            // The future is completed before it is removed from the map, so any caller who already
            // fetched it is released.
            mine.complete(e);
            BIOME_PROGRAMS.increment();
            synchronized (this) {
                compiling.remove(folded, mine);
                // A result compiled under an epoch that has since changed is returned to this
                // caller but not cached.
                if (epoch == byBiomeEpoch) byFolded.put(folded, e);
            }
        } else {
            if (e == null) {
                try {
                    e = theirs.join();
                } catch (java.util.concurrent.CompletionException caught) {
                    // Joiners rethrow the producer's runtime exception directly; an Error or
                    // checked cause stays wrapped in the CompletionException.
                    throw (caught.getCause() instanceof RuntimeException r) ? r : caught;
                }
            }
            BIOME_PROGRAMS_SHARED.increment();
        }
        synchronized (this) {
            keep(epoch, biome, answers, e);
        }
        return e;
    }

    private void keep(final int epoch, final Holder<Biome> biome, final BitSet answers, final Evaluator e) {
        // Stale-epoch results are returned but never stored, so caches only hold evaluators
        // matching byBiomeEpoch.
        if (epoch != byBiomeEpoch) return;
        byAnswers.put(answers, e);
        // Copy-on-write: the hot reads stay lock-free and published maps are never mutated.
        final Map<Holder<Biome>, Evaluator> next = new IdentityHashMap<>(byBiome);
        next.put(biome, e);
        byBiome = next;
    }

    /** In-flight fold compiles by fold structure -- one producer per structure, the rest join it. */
    private final Map<Ir.Rule, java.util.concurrent.CompletableFuture<Evaluator>> compiling = new HashMap<>();

    /** One compiled program's evaluator. */
    public interface Evaluator {

        /** Evaluates the surface rule for the column state held by {@code view}. */
        BlockState apply(SurfaceEval view);
    }

    /**
     * The most recent {@link #deepPlan} inputs and result, checked before {@link #deepPlans} so repeated
     * calls with one shape skip building the string key and the map lookup.
     */
    private volatile LastPlan lastPlan;

    /**
     * Returns (compiling on first use) the compiled evaluator. The build is double-checked so it runs
     * once and is published only when fully built.
     */
    public Evaluator compiled() {
        Evaluator e = compiled;
        if (e == null) {
            synchronized (this) {
                e = compiled;
                // compiled is volatile, so the second read under the lock and the publishing write
                // make the build run at most once and other threads only see a finished evaluator.
                if (e == null) compiled = e = SurfaceCompiler.compile(this);
            }
        }
        return e;
    }

    /** Lowers {@code source} into a program. */
    public static SurfaceProgram lower(final SurfaceRules.RuleSource source) {
        final Lowering l = new Lowering();
        final Ir.Rule root = l.rule(source);
        return new SurfaceProgram(l, root);
    }

    /** Returns the deep plan for this shape, reusing the last one or a cached one when the inputs match. */
    public DeepPlan deepPlan(final int minY, final int maxY, final int[] gradLo, final int[] gradHi, final int[] anchorY) {
        final LastPlan last = lastPlan;
        // The arrays are compared by content, so callers may pass fresh or reused arrays; any
        // mismatch falls through to the map.
        if (last != null && last.minY == minY && last.maxY == maxY && Arrays.equals(last.gradLo, gradLo)
                && Arrays.equals(last.gradHi, gradHi) && Arrays.equals(last.anchorY, anchorY)) {
            return last.plan;
        }
        // Arrays.toString brackets keep array boundaries apart, so for example minY 0, maxY 64
        // with gradLo [1] and gradHi [2,3] differs from gradLo [1,2] and gradHi [3].
        final String key = minY + "," + maxY + Arrays.toString(gradLo) + Arrays.toString(gradHi) + Arrays.toString(anchorY);
        // Two threads may both miss lastPlan, but computeIfAbsent builds a given key's plan at
        // most once.
        final DeepPlan plan = deepPlans.computeIfAbsent(key, k -> DeepPlan.build(this, minY, maxY, gradLo, gradHi, anchorY));
        // The arrays are copied so a caller reusing its buffers cannot change the remembered shape.
        lastPlan = new LastPlan(minY, maxY, gradLo.clone(), gradHi.clone(), anchorY.clone(), plan);
        return plan;
    }

    private record LastPlan(int minY, int maxY, int[] gradLo, int[] gradHi, int[] anchorY, DeepPlan plan) {}

    /**
     * One vanilla-lowering pass. Not thread-safe; confined to {@link #lower}.
     */
    private static final class Lowering implements SurfaceExtern.Context {

        final List<Object> opaques = new ArrayList<>();
        final List<SurfaceExtern.Rule> externRules = new ArrayList<>();
        final List<SurfaceExtern.Cond> externConds = new ArrayList<>();
        final List<BooleanSupplier> guards = new ArrayList<>();
        final List<Predicate<Holder<Biome>>> biomeTests = new ArrayList<>();
        final Map<Object, Integer> biomeSlots = new HashMap<>();
        final List<ResourceKey<NormalNoise.NoiseParameters>> noiseKeys = new ArrayList<>();
        final Map<Object, Integer> noiseSlots = new HashMap<>();
        final List<SurfaceRules.VerticalGradientConditionSource> gradients = new ArrayList<>();
        final Map<Object, Integer> gradientSlots = new HashMap<>();
        final List<VerticalAnchor> anchors = new ArrayList<>();
        final Map<Object, Integer> anchorSlots = new HashMap<>();
        final Map<Object, Integer> condIds = new HashMap<>();
        int nextId;

        @Override
        public Ir.Rule rule(final SurfaceRules.RuleSource source) {
            if (source instanceof SurfaceRules.SequenceRuleSource seq) {
                // A single-entry sequence collapses to its only child: "the first match wins" over one
                // element is that element.
                if (seq.sequence().size() == 1) return rule(seq.sequence().get(0));
                List<Ir.Rule> rules = new ArrayList<>(seq.sequence().size());
                for (SurfaceRules.RuleSource child : seq.sequence()) rules.add(rule(child));
                return new Ir.Seq(List.copyOf(rules));
            }
            if (source instanceof SurfaceRules.TestRuleSource test) {
                Ir.Cond cond = cond(test.ifTrue());
                Ir.Rule then = rule(test.thenRun());
                return new Ir.Test(cond, then);
            }
            if (source instanceof SurfaceRules.BlockRuleSource block) return new Ir.State(block.resultState());
            if (source instanceof SurfaceRules.Bandlands) return new Ir.Bands();
            // Namespace-scoped rules lower to one biome-namespace test per member before any other
            // modded form is tried.
            NamespacedRules.Parts namespaced = NamespacedRules.of(source);
            // Namespaced rules are checked before merged and referenced lists, so a source
            // matching both is lowered as namespaced.
            if (namespaced != null) return namespaced(namespaced);
            // Merged or referenced rule lists lower like a sequence.
            List<SurfaceRules.RuleSource> sequence = ModdedRules.merged(source);
            if (sequence == null) sequence = ModdedRules.references(source);
            if (sequence != null) {
                if (sequence.size() == 1) return rule(sequence.get(0));
                List<Ir.Rule> rules = new ArrayList<>(sequence.size());
                for (SurfaceRules.RuleSource child : sequence) rules.add(rule(child));
                return new Ir.Seq(List.copyOf(rules));
            }
            // A config-selected rule lowers its current pick, guarded by the config staying unchanged.
            ModdedRules.Config config = ModdedRules.config(source);
            if (config != null) {
                // Only the currently selected branch is lowered; the guard lets guardsHold report
                // when that selection no longer applies.
                guards.add(config.unchanged());
                return rule(config.selected());
            }
            // Registered lowerings go before the unconditional opaque fallback so the supported forms
            // lower into the mirror IR and everything else still interprets. New kinds register in
            // SurfaceExtern.RULES rather than editing this dispatch.
            for (SurfaceExtern.RuleLowering lowering : SurfaceExtern.RULES) {
                Ir.Rule lowered = lowering.lower(source, this);
                if (lowered != null) return lowered;
            }
            // Unknown rule kind: keep it as an opaque leaf interpreted against vanilla's own inputs so a
            // rule we do not understand is still correct, just not compiled.
            opaques.add(source);
            // Opaque rules take no condition id; the index points into opaques, which rules and
            // conditions share.
            return new Ir.OpaqueRule(opaques.size() - 1);
        }

        @Override
        public Ir.Rule extern(final SurfaceExtern.Rule rule) {
            externRules.add(rule);
            return new Ir.ExternRule(externRules.size() - 1, rule.positional());
        }

        @Override
        public Ir.Cond extern(final SurfaceExtern.Cond cond) {
            externConds.add(cond);
            // Fresh id, same as an opaque: external conditions carry unknown state, so memoizing one
            // shared id across parents would reuse a flag this lowering never proved equal.
            return new Ir.ExternCond(nextId++, externConds.size() - 1, cond.scope(), cond.positional());
        }

        @Override
        public Ir.Cond all(final List<Ir.Cond> conds) {
            // Fresh id, same reasoning as parts().
            return new Ir.All(nextId++, List.copyOf(conds));
        }

        @Override
        public void guard(final java.util.function.BooleanSupplier holds) {
            guards.add(holds);
        }

        /**
         * Lowers a namespace-scoped rule while preserving first-match-wins.
         *
         * <p>Each member becomes "if the column's biome is in this namespace: run that member's rules",
         * and the base rule closes the sequence. Membership is a biome-key namespace test evaluated per
         * biome.
         */
        private Ir.Rule namespaced(final NamespacedRules.Parts parts) {
            List<Ir.Rule> rules = new ArrayList<>(parts.sources().size() + 1);
            // Entries are added in map iteration order, and that order sets which namespace wins
            // when tests overlap; the base rule always comes last.
            for (Map.Entry<String, SurfaceRules.RuleSource> e : parts.sources().entrySet()) {
                String namespace = e.getKey();
                // The key this namespace's biome test and condition id are shared under.
                String key = "terrablender.worldgen.surface.NamespacedSurfaceRuleSource:" + namespace;
                // Only the namespace of the biome key is compared, so every biome registered under
                // that namespace matches.
                Predicate<ResourceKey<Biome>> inNamespace = k -> k.identifier().getNamespace().equals(namespace);
                int slot = slot(biomeSlots, key, () -> biomeTests.add(h -> h.is(inNamespace)), biomeTests);
                Ir.Cond cond = new Ir.Biome(id(key), slot);
                rules.add(new Ir.Test(cond, rule(e.getValue())));
            }
            rules.add(rule(parts.base()));
            return new Ir.Seq(List.copyOf(rules));
        }

        @Override
        public Ir.Cond cond(final SurfaceRules.ConditionSource source) {
            if (source instanceof SurfaceRules.BiomeConditionSource biome) {
                Predicate<ResourceKey<Biome>> test = biome.biomeNameTest;
                // Slots are keyed by the condition source, so equal sources share one biome test;
                // the test adapts the key predicate to a holder.
                int slot = slot(biomeSlots, biome, () -> biomeTests.add(h -> h.is(test)), biomeTests);
                return new Ir.Biome(id(source), slot);
            }
            if (source instanceof SurfaceRules.NoiseThresholdConditionSource noise) {
                // Noise slots are keyed by noise key, so thresholds on the same noise share one
                // sample slot while keeping separate condition ids.
                int slot = slot(noiseSlots, noise.noise(), () -> noiseKeys.add(noise.noise()), noiseKeys);
                return new Ir.Noise(id(source), slot, noise.minThreshold(), noise.maxThreshold());
            }
            if (source instanceof SurfaceRules.VerticalGradientConditionSource gradient) {
                int slot = slot(gradientSlots, gradient, () -> gradients.add(gradient), gradients);
                return new Ir.Gradient(id(source), slot);
            }
            if (source instanceof SurfaceRules.YConditionSource y) {
                int anchor = slot(anchorSlots, y.anchor(), () -> anchors.add(y.anchor()), anchors);
                // Anchors dedupe by anchor value; the depth multiplier and stone-depth flag stay
                // on the node.
                return new Ir.YCheck(id(source), anchor, y.surfaceDepthMultiplier(), y.addStoneDepth());
            }
            if (source instanceof SurfaceRules.WaterConditionSource w) {
                return new Ir.Water(id(source), w.offset(), w.surfaceDepthMultiplier(), w.addStoneDepth());
            }
            if (source instanceof SurfaceRules.StoneDepthCheck d) {
                return new Ir.StoneDepth(
                    id(source),
                    d.offset(),
                    d.addSurfaceDepth(),
                    d.secondaryDepthRange(),
                    d.surfaceType() == CaveSurface.CEILING
                );
            }
            if (source instanceof SurfaceRules.Steep) return new Ir.Steep(id(source));
            if (source instanceof SurfaceRules.Hole) return new Ir.Hole(id(source));
            if (source instanceof SurfaceRules.AbovePreliminarySurface) return new Ir.AboveSurface(id(source));
            if (source instanceof SurfaceRules.Temperature) return new Ir.Temperature(id(source));
            if (source instanceof SurfaceRules.NotConditionSource not) {
                // The negated target takes its own id, so shared sub-conditions below a Not still
                // merge.
                return new Ir.Not(id(source), cond(not.target()));
            }
            // Modded forms: biome sets and tags, slope bounds and AND/OR composites, checked before the
            // registered lowerings and the opaque fallback.
            HolderSet<Biome> biomes = ModdedRules.biomes(source);
            if (biomes != null) {
                // Set and tag slots are keyed by the whole source, so equal sources share a slot,
                // but a set and a tag naming the same biomes do not.
                int slot = slot(biomeSlots, source, () -> biomeTests.add(biomes::contains), biomeTests);
                return new Ir.Biome(id(source), slot);
            }
            TagKey<Biome> tag = ModdedRules.biomeTag(source);
            if (tag != null) {
                int slot = slot(biomeSlots, source, () -> biomeTests.add(h -> h.is(tag)), biomeTests);
                return new Ir.Biome(id(source), slot);
            }
            int[] slope = ModdedRules.slope(source);
            // A slope takes a fresh id and so is never merged with another slope, even one with
            // equal bounds.
            if (slope != null) return new Ir.Slope(nextId++, slope[0], slope[1]);
            List<SurfaceRules.ConditionSource> all = ModdedRules.allOf(source);
            if (all != null) {
                // Never id(source): one instance shared by parents with different composition would reuse
                // a flag this lowering never proved equal. A fresh id per node only forgoes a merge.
                return new Ir.All(nextId++, parts(all));
            }
            List<SurfaceRules.ConditionSource> any = ModdedRules.anyOf(source);
            if (any != null) {
                return new Ir.Any(nextId++, parts(any));
            }
            // Registered lowerings go before the opaque fallback. New kinds register in
            // SurfaceExtern.CONDS rather than editing this dispatch.
            for (SurfaceExtern.CondLowering lowering : SurfaceExtern.CONDS) {
                Ir.Cond lowered = lowering.lower(source, this);
                if (lowered != null) return lowered;
            }
            opaques.add(source);
            // A fresh id: an opaque's result is unknown, so two occurrences may differ and must not
            // be merged under one shared flag.
            return new Ir.OpaqueCond(nextId++, opaques.size() - 1);
        }

        /** Lowers the operands of a composite condition; the composite itself takes a fresh id. */
        private List<Ir.Cond> parts(final List<SurfaceRules.ConditionSource> sources) {
            List<Ir.Cond> parts = new ArrayList<>(sources.size());
            for (SurfaceRules.ConditionSource s : sources) parts.add(cond(s));
            return List.copyOf(parts);
        }

        /** Reuses one id per equal source, handing out the next id on first sight. */
        private int id(final Object source) {
            // Deduplication relies on the source's equals/hashCode; sources without value equality
            // simply get one id each.
            Integer id = condIds.get(source);
            if (id == null) {
                id = nextId++;
                condIds.put(source, id);
            }
            return id;
        }

        /** Returns the slot for {@code key}, running {@code add} to append its entry on first sight. */
        private static <T> int slot(final Map<Object, Integer> slots, final Object key, final Runnable add, final List<T> list) {
            Integer slot = slots.get(key);
            if (slot == null) {
                // add must append exactly one element, since the new slot is read back as the last
                // index.
                add.run();
                slot = list.size() - 1;
                slots.put(key, slot);
            }
            return slot;
        }
    }
}
