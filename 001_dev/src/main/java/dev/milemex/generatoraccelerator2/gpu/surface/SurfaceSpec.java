package dev.milemex.generatoraccelerator2.gpu.surface;

import dev.milemex.generatoraccelerator2.compat.tectonic.TectonicSnow;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.features.region.TagEpoch;
import dev.milemex.generatoraccelerator2.mixin.gpu.BiomeTemperatureAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.PerlinSimplexNoiseAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.SimplexNoiseAccessor;
import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceSystemAccessor;
import dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;
import dev.milemex.generatoraccelerator2.surface.SurfaceBuilder;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceExtern;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceProgram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/** The GPU form of a NoiseBasedChunkGenerator's surface step: the surface rules compiled to OpenCL source, and the
    table of constants the kernels read. */
public final class SurfaceSpec {

    /** Thrown when the world's surface step has no GPU form. */
    public static final class Unsupported extends RuntimeException {
        Unsupported(String why) {
            super(why);
        }
    }

    /** The block states the kernels use, by id: the base states first, then those the rules and externs add. */
    public final List<BlockState> states = new ArrayList<>();
    private final Map<BlockState, Integer> stateIds = new IdentityHashMap<>();
    /** How many of the states are the base states. */
    public final int baseCount;

    /** The noises the surface reads; their indices are offset by {@link #specBase} in the combined noise-spec
        table. */
    public final List<NoiseSpec> noiseSpecs = new ArrayList<>();
    private final Map<NormalNoise, Integer> noiseIds = new IdentityHashMap<>();
    /** The combined noise-spec table's offset of this surface's specs — set before the kernel's source is emitted. */
    public int specBase = -1;
    /** The biomes, by the ids the chunks' biome windows hold. */
    public final List<Holder<Biome>> biomes;

    // The program's index arrays, by compile id:
    private final int[] slotSpec;    // noise slot -> this surface's own NoiseSpec index.
    private final int surfaceNoise;  // spec index of the surface noise.
    private final int secondaryNoise;// spec index of the secondary surface noise.
    private final int bandsNoise;    // spec index of the clay bands' offset noise.
    private final long noiseRandomLo, noiseRandomHi; // the noise random's positional factory seeds.
    // The vertical gradients' bounds and random seeds.
    private final int[] gradLo, gradHi; // true at and below lo, false at and above hi.
    private final long[] gradSeedLo, gradSeedHi; // each gradient's random factory seeds.
    private final int[] anchorY;
    private final long zoomSeed;
    private final int predWords;

    /** The compiled surface rules. */
    private final SurfaceProgram program;
    /** The tag epoch at build; {@link #current()} compares it. */
    private final int tagEpoch = TagEpoch.current();
    /** The program's bottom block y and its height. */
    private final int minY;
    private final int height;
    /** The height in quarts. */
    public final int quartsY;

    /** Ints of one chunk's window of quart biomes: 6 x 6 quarts around the chunk, by
        {@code ((y - lo) * 6 + (z - wqz0)) * 6 + (x - wqx0)}. */
    public final int windowInts;
    /** The id of the surface system's default block. */
    private final int defaultId;

    /** The constants the kernels read: predicate bits, biome info, clay bands, simplex permutations, seeds, the snow
        offset and the externs' tables ({@link #extData}, at {@link #tExt}), which an extern reads as
        {@code SF_EXT(key)}. */
    public final int[] table;
    // Section offsets into table (ints): predicates, biome info, bands, simplex permutations, seeds + gradients,
    // snow offset, extern tables.
    private final int tPred, tInfo, tBands, tSimplex, tSeed, tSnow, tExt;
    private final int nbands;
    /** Each extern's table as added; its key is its position in the list. */
    private final List<int[]> extData = new ArrayList<>();
    /** Each extern's GPU code, by its index in the program's lists. */
    private final String[] extRuleCode, extCondCode;
    /** Whether an extern reads a noise — the built source only then carries the SF_SPEC indirection and
        sf_between. */
    private boolean externNoise;

    /** Whether a declared step writer covers the biome with this id. */
    public boolean stepWriter(int bio) {
        return stepWriters[bio];
    }

    private final boolean[] stepWriters;

    /** The three temperature noises' simplex levels: per level, the offset of its 256-int permutation in the
        simplex section, or -1 where the level is absent. */
    private final int[][] simplexLevels = new int[3][];
    private final double[] simplexInput = new double[3], simplexValue = new double[3]; // per noise: the first level's factors (later levels derive).

    public SurfaceSpec(NoiseBasedChunkGenerator generator, NoiseGeneratorSettings settings, RandomState randomState,
            List<BlockState> baseStates, List<Holder<Biome>> biomes, long worldSeed, int minY, int height,
            LevelHeightAccessor heightAccessor) {
        if (settings.useLegacyRandomSource()) {
            throw new Unsupported("a legacy random source");
        }
        // Rule and condition types with no GPU form refuse the whole program.
        program = SurfaceBuilder.program(settings.surfaceRule());
        Set<String> unhandled = new TreeSet<>();
        for (Object o : program.opaques) unhandled.add(o.getClass().getName());
        for (Object o : program.externRules)
            if (!(o instanceof SurfaceExtern.Gpu)) unhandled.add(o.getClass().getName());
        for (Object o : program.externConds)
            if (!(o instanceof SurfaceExtern.Gpu)) unhandled.add(o.getClass().getName());
        if (!unhandled.isEmpty())
            throw new Unsupported("surface rules with other mods' rule types " + unhandled);
        SurfaceSystem system = randomState.surfaceSystem();
        if (system.getClass() != SurfaceSystem.class) {
            throw new Unsupported("surface system " + system.getClass().getName());
        }
        SurfaceSystemAccessor sys = (SurfaceSystemAccessor) system;

        this.minY = minY;
        this.height = height;
        // Quart height rounds down, so a height not divisible by 4 loses its top rows from the
        // biome window.
        this.quartsY = height / 4;
        // A biome window is 6 x 6 quarts per quart layer: 36 ints per layer, so 384 blocks of
        // height give 96 layers and 3456 ints.
        this.windowInts = 36 * quartsY;
        // putIfAbsent keeps the first id of a duplicate base state, but every entry still takes a
        // position so list indices stay aligned with the noise step's ids.
        for (BlockState s : baseStates) { // the base states first, so their ids are their positions in the list
            stateIds.putIfAbsent(s, states.size());
            states.add(s);
        }
        this.baseCount = states.size();
        BlockState def = sys.ga2$defaultBlock();
        // The default block must be among the base states because k_sbuild only applies rules to
        // blocks whose id equals SF_DEFAULT.
        Integer defId = stateIds.get(def);
        if (defId == null) {
            throw new Unsupported("a default block the noise step does not place");
        }
        this.defaultId = defId;

        // Each noise slot of the program maps to a spec index; equal NormalNoise instances share
        // one spec through noiseIds.
        this.slotSpec = new int[program.noiseKeys.size()];
        for (int i = 0; i < slotSpec.length; i++) {
            slotSpec[i] = noise(randomState.getOrCreateNoise(program.noiseKeys.get(i)));
        }
        this.surfaceNoise = noise(sys.ga2$surfaceNoise());
        this.secondaryNoise = noise(sys.ga2$surfaceSecondaryNoise());
        this.bandsNoise = noise(sys.ga2$clayBandsOffsetNoise());
        long[] nr = xoroshiro(sys.ga2$noiseRandom(), "the surface's noise random");
        this.noiseRandomLo = nr[0];
        this.noiseRandomHi = nr[1];

        // The gradients' and anchors' y values, resolved against the generator's context.
        WorldGenerationContext ctx = new WorldGenerationContext(generator,
                heightAccessor != null ? heightAccessor : LevelHeightAccessor.create(minY, height));
        int g = program.gradients.size();
        gradLo = new int[g]; gradHi = new int[g]; gradSeedLo = new long[g]; gradSeedHi = new long[g];
        for (int i = 0; i < g; i++) {
            SurfaceRules.VerticalGradientConditionSource src = program.gradients.get(i);
            gradLo[i] = src.trueAtAndBelow().resolveY(ctx);
            gradHi[i] = src.falseAtAndAbove().resolveY(ctx);
            long[] seeds = xoroshiro(randomState.getOrCreateRandomFactory(src.randomName()),
                    "gradient " + src.randomName());
            gradSeedLo[i] = seeds[0];
            gradSeedHi[i] = seeds[1];
        }
        this.anchorY = new int[program.anchors.size()];
        for (int i = 0; i < anchorY.length; i++) anchorY[i] = program.anchors.get(i).resolveY(ctx);

        this.zoomSeed = BiomeManager.obfuscateSeed(worldSeed);

        // States the rules place get ids before the externs and bands add theirs, so ids grow in
        // this order.
        collectStates(program.root);
        // The externs' GPU forms; the states, tables and noises they ask for land in this spec.
        SurfaceExtern.GpuSetup setup = new SurfaceExtern.GpuSetup() {
            @Override
            public SurfaceSystem system() { return system; }
            @Override
            public int state(BlockState s) { return SurfaceSpec.this.state(s); }
            @Override
            public int table(int[] data) { extData.add(data.clone()); return extData.size() - 1; }
            @Override
            public RandomState randomState() { return randomState; }
            @Override
            public String noise(NormalNoise noise, String x, String y, String z) {
                // Marking this makes source emit SF_SPEC and sf_between, which the returned
                // expression may rely on.
                externNoise = true;
                return "nn(s->c, SF_SPEC(" + SurfaceSpec.this.noise(noise) + "), "  + x + ", " + y + ", " + z + ")";
            }
        };
        extRuleCode = new String[program.externRules.size()];
        for (int i = 0; i < extRuleCode.length; i++) extRuleCode[i] = externCode(program.externRules.get(i), setup);
        extCondCode = new String[program.externConds.size()];
        for (int i = 0; i < extCondCode.length; i++) extCondCode[i] = externCode(program.externConds.get(i), setup);

        // The clay bands' states get ids only when a rule places bands.
        BlockState[] bands = sys.ga2$clayBands();
        nbands = bands.length;
        int[] bandIds = new int[nbands];
        boolean usesBands = usesBands(program.root);
        // Band ids stay 0 when no rule places bands, so unused band states never take state ids.
        for (int i = 0; i < nbands; i++) bandIds[i] = usesBands ? state(bands[i]) : 0;

        // Per-biome facts the program reads at runtime: each biome test's bit, the biome's flags and its base
        // temperature.
        this.biomes = biomes;
        int nb = biomes.size();
        stepWriters = new boolean[nb];
        // One bit per biome test, packed 32 to an int, at least one word even with no tests; 33
        // tests need 2 words per biome.
        predWords = Math.max(1, (program.biomeTests.size() + 31) / 32);
        List<int[]> perms = new ArrayList<>();
        // The three temperature noises, as their simplex levels' permutation tables and their first level's factors.
        PerlinSimplexNoise[] temps = {BiomeTemperatureAccessor.ga2$temperatureNoise(),
                BiomeTemperatureAccessor.ga2$frozenTemperatureNoise(), Biome.BIOME_INFO_NOISE};
        int simplexInts = 0;
        for (int t = 0; t < 3; t++) {
            PerlinSimplexNoiseAccessor a = (PerlinSimplexNoiseAccessor) temps[t];
            SimplexNoise[] levels = a.ga2$noiseLevels();
            simplexLevels[t] = new int[levels.length];
            simplexInput[t] = a.ga2$highestFreqInputFactor();
            simplexValue[t] = a.ga2$highestFreqValueFactor();
            for (int l = 0; l < levels.length; l++) {
                // An absent level keeps -1 and adds no permutation, so the section only holds
                // present levels, 256 ints each.
                if (levels[l] == null) {
                    simplexLevels[t][l] = -1;
                } else {
                    simplexLevels[t][l] = simplexInts;
                    perms.add(((SimplexNoiseAccessor) levels[l]).ga2$p());
                    simplexInts += 256;
                }
            }
        }
        // Sections are laid out back to back in the order predicates, info, bands, simplex, seeds,
        // snow, externs; each offset depends on the one before, so the order of these lines
        // matters.
        tPred = 0;        tInfo = tPred + nb * predWords;
        // Two ints per biome: its flags, then its base temperature as raw float bits.
        tBands = tInfo + nb * 2;
        tSimplex = tBands + nbands;
        tSeed = tSimplex + simplexInts;
        /* three longs (the zoom seed, the noise random's two seeds), then two longs per gradient. */
        tSnow = tSeed + 6 + 4 * gradSeedLo.length;
        tExt = tSnow + 1; // the offset of each extern's table at tExt + k, the tables after them.
        int extLen = extData.size();
        for (int[] ed : extData) extLen += ed.length;
        // The table holds one offset int per extern table at tExt + k, then all tables' data; e.g.
        // two tables of 3 and 5 ints give 2 + 8 ints, offsets tExt + 2 and tExt + 5.
        table = new int[tExt + extLen];
        // Data starts after the offset slots, so the first table begins at tExt + extData.size().
        int at = tExt + extData.size();
        for (int k = 0; k < extData.size(); k++) {
            int[] ed = extData.get(k);
            table[tExt + k] = at;
            System.arraycopy(ed, 0, table, at, ed.length);
            at += ed.length;
        }
        // Tectonic's snow line offset at build; current() refuses the spec once it changes.
        snowOffset = snowOffset();
        snowLine = settings.seaLevel() + 17;
        table[tSnow] = snowOffset;
        putLong(table, tSeed, zoomSeed);
        putLong(table, tSeed + 2, noiseRandomLo);
        putLong(table, tSeed + 4, noiseRandomHi);
        for (int i = 0; i < gradSeedLo.length; i++) {
            putLong(table, tSeed + 6 + 4 * i, gradSeedLo[i]);
            putLong(table, tSeed + 8 + 4 * i, gradSeedHi[i]);
        }
        for (int b = 0; b < nb; b++) {
            Holder<Biome> h = biomes.get(b);
            for (int slot = 0; slot < program.biomeTests.size(); slot++) {
                // Sets bit (slot & 31) of word slot >> 5 in this biome's predicate row; sf_pred
                // reads the same layout.
                if (program.biomeTests.get(slot).test(h)) table[tPred + b * predWords + (slot >> 5)] |= 1 << (slot & 31);
            }
            int flags = 0;
            // Flag bit 1 (eroded badlands or an added extension) and bit 2 (frozen oceans)
            // together make k_sbuild hand the chunk to the CPU step.
            if (h.is(Biomes.ERODED_BADLANDS) || badlandsExtension(h)) flags |= 1;
            if (h.is(Biomes.FROZEN_OCEAN) || h.is(Biomes.DEEP_FROZEN_OCEAN)) flags |= 2;
            stepWriters[b] = stepWriter(h);
            // Only the FROZEN and NONE temperature modifiers have a GPU form.
            Biome.ClimateSettings climate = PlatformHooks.climateSettings(h.value());
            // Flag bit 4 selects the FROZEN temperature path in sf_cold; any modifier other than
            // FROZEN or NONE refuses the spec.
            if (climate.temperatureModifier() == Biome.TemperatureModifier.FROZEN) flags |= 4;
            else if (climate.temperatureModifier() != Biome.TemperatureModifier.NONE)
                throw new Unsupported("temperature modifier " + climate.temperatureModifier());
            table[tInfo + b * 2] = flags;
            // Raw bits keep the float exact; the kernel reads it back with as_float.
            table[tInfo + b * 2 + 1] = Float.floatToRawIntBits(climate.temperature());
        }
        System.arraycopy(bandIds, 0, table, tBands, nbands);
        int o = tSimplex;
        for (int[] p : perms) {
            System.arraycopy(p, 0, table, o, 256);
            o += 256;
        }
        // Block ids are u16 on the GPU.
        if (states.size() > 65535) {
            throw new Unsupported("more than 65535 block states");
        }
        // Emits the rules once, so an unsupported rule or condition refuses here.
        rule(new StringBuilder(), program.root, "");
    }

    /** Biomes the surface step treats like eroded badlands besides vanilla's own. */
    private static final Set<ResourceKey<Biome>> BADLANDS_EXTENSION = ConcurrentHashMap.newKeySet();

    /** Adds a biome to those treated like eroded badlands, whose columns the GPU step leaves to the CPU. */
    public static void addBadlandsExtension(ResourceKey<Biome> biome) {
        BADLANDS_EXTENSION.add(biome);
    }

    private static boolean badlandsExtension(Holder<Biome> h) {
        for (ResourceKey<Biome> k : BADLANDS_EXTENSION) {
            if (h.is(k)) return true;
        }
        return false;
    }

    /** The biomes whose surface step each mixin may change, by the mixin's name. */
    private static final Map<String, Set<ResourceKey<Biome>>> STEP_WRITERS = new ConcurrentHashMap<>();
    /**
     * Joins two table ints into a long, low int first, matching putLong.
     */
    static final String SEED64 = "long sf_seed64(__global const int* t, int i) { return (long) ((ulong) (uint) t[i] | ((ulong) (uint) t[i + 1] << 32)); }\n";
    private static final String LCG = "long sf_lcg(long a, long b) { ulong u = (ulong) a; u = u * (u * 6364136223846793005UL + 1442695040888963407UL); return (long) (u + (ulong) b); }\n"
            + "double sf_fiddle(long h) { double d0 = (double) ((h >> 24) & 1023L) / 1024.0; return (d0 - 0.5) * 0.9; }\n";
    /**
     * Ints of per-section metadata in k_spack's output: size and bits, then 256 palette entries
     * and 256 counts.
     */
    public static final int SECTION_META = 514;

    /** Declares the biomes whose surface step {@code mixin} may change. */
    public static void declareStepWriter(String mixin, Set<ResourceKey<Biome>> biomes) {
        // The set is copied, so later changes to the caller's set are not seen; a second
        // declaration by the same mixin replaces the first.
        STEP_WRITERS.put(mixin, Set.copyOf(biomes));
    }

    /** Whether every given mixin has declared its biomes. */
    public static boolean stepWritersDeclared(Collection<String> mixins) {
        // An empty collection is always declared.
        return STEP_WRITERS.keySet().containsAll(mixins);
    }

    /** Whether any declared step writer covers {@code h}. */
    private static boolean stepWriter(Holder<Biome> h) {
        for (Set<ResourceKey<Biome>> keys : STEP_WRITERS.values()) {
            for (ResourceKey<Biome> k : keys) {
                if (h.is(k)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Identity lookup: one spec per NormalNoise instance, indexed in order of first use.
     */
    private int noise(NormalNoise n) {
        Integer i = noiseIds.get(n);
        if (i == null) {
            i = noiseSpecs.size();
            noiseSpecs.add(NoiseSpec.of(n));
            noiseIds.put(n, i);
        }
        return i;
    }

    private static long[] xoroshiro(PositionalRandomFactory f, String what) {
        // Only the exact Xoroshiro positional factory is accepted, since the kernels rebuild its
        // randoms from its two seeds.
        if (f.getClass() != XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            throw new Unsupported(what + " is a " + Names.mojangSimpleName(f.getClass()));
        }
        XoroshiroFactoryAccessor a = (XoroshiroFactoryAccessor) f;
        return new long[]{a.ga2$seedLo(), a.ga2$seedHi()};
    }

    /**
     * Adds a state at the next id on first sight; identity comparison means equal but distinct
     * instances would get separate ids.
     */
    private int state(BlockState s) {
        Integer i = stateIds.get(s);
        if (i == null) {
            i = states.size();
            states.add(s);
            stateIds.put(s, i);
        }
        return i;
    }

    /** Gives an id to every state the rules place. */
    private void collectStates(Ir.Rule r) {
        switch (r) {
            case Ir.Seq s -> s.rules().forEach(this::collectStates);
            case Ir.Test t -> collectStates(t.then());
            case Ir.State st -> state(st.state());
            case Ir.Bands b -> {} // the bands' states get ids later, only when used
            case Ir.ExternRule e -> {} // an extern asks for its own states through its setup
            default -> throw new Unsupported("rule " + r.getClass().getSimpleName());
        }
    }

    /** The extern's GPU code, or the refusal that keeps its dimension on the CPU step. */
    private static String externCode(Object extern, SurfaceExtern.GpuSetup setup) {
        // An extern whose gpu call returns null refuses the whole spec like a type with no GPU
        // form.
        String code = extern instanceof SurfaceExtern.Gpu g ? g.gpu(setup) : null;
        if (code == null) throw new Unsupported("surface rules with other mods' rule types ["
            + Names.mojangName(extern.getClass()) + "] (no GPU form for this dimension)");
        return code;
    }

    private static boolean usesBands(Ir.Rule r) {
        return switch (r) {
            case Ir.Seq s -> s.rules().stream().anyMatch(SurfaceSpec::usesBands);
            case Ir.Test t -> usesBands(t.then());
            case Ir.Bands b -> true;
            default -> false;
        };
    }

    /** Whether the tags, the program's guards and the snow offset are still those of the build. */
    public boolean current() {
        // The spec is stale once tags reload, a program guard fails or the snow offset changes.
        return tagEpoch == TagEpoch.current() && program.guardsHold()
            && snowOffset == snowOffset();
    }

    /** Tectonic's snow line offset: 0 when it does not apply, {@code Integer.MIN_VALUE} when it cannot be read. */
    private static int snowOffset() {
        return TectonicSnow.applies()
                ? TectonicSnow.offset().orElse(Integer.MIN_VALUE) : 0;
    }

    /** The snow offset at build. */
    private final int snowOffset;
    /** The snow line's height: {@code seaLevel + 17}. */
    private final int snowLine;

    /** State-kind codes read in {@link #source}: 0 air, 1 fluid, 2 any other block. */
    private int kind(BlockState s) {
        // Air wins over fluid, so an air state with a fluid is still kind 0.
        return s.isAir() ? 0 : !s.getFluidState().isEmpty() ? 1 : 2;
    }

    /** A double's exact hex-float C literal (and its non-finite spellings) — emitted constants must reproduce the
        program's doubles bit-for-bit. */
    private static String d(double v) {
        if (Double.isNaN(v)) {
            return "NAN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "INFINITY" : "(-INFINITY)";
        }
        // Hex form keeps every bit of the double, which a decimal literal might round.
        return "(" + Double.toHexString(v) + ")";
    }

    private static void putLong(int[] t, int at, long v) {
        t[at] = (int) v;
        // Unsigned shift so the high int is the plain top 32 bits; sf_seed64 rebuilds the long.
        t[at + 1] = (int) (v >>> 32);
    }

    // ---- codegen ------------------------------------------------------------------------------------------------

    private String cond(Ir.Cond c) {
        return switch (c) {
            case Ir.Biome b -> "sf_pred(s, " + b.slot() + ")";
            // The spec index is offset by specBase, which is why source refuses to run before it
            // is set.
            case Ir.Noise n -> "sf_noise_in(s, " + n.slot() + ", " + (specBase + slotSpec[n.slot()]) + ", "
                    + d(n.min()) + ", " + d(n.max()) + ")";
            case Ir.Gradient g -> "sf_grad(s, " + gradLo[g.slot()] + ", " + gradHi[g.slot()] + ", " + g.slot() + ")";
            // Without addStone the term is 0, so the test compares the block's own y against
            // anchor + stone depth * mult.
            case Ir.YCheck y -> "(s->y + " + (y.addStone() ? "s->sda" : "0") + " >= " + anchorY[y.anchor()]
                    + " + s->sd * " + y.mult() + ")";
            // INT_MIN water height means no fluid above, and the test then passes.
            case Ir.Water w -> "(s->wh == INT_MIN || s->y + " + (w.addStone() ? "s->sda" : "0") + " >= s->wh + "
                    + w.offset() + " + s->sd * " + w.mult() + ")";
            case Ir.StoneDepth sd -> "sf_stone(s, " + sd.offset() + ", " + (sd.addSurface() ? 1 : 0) + ", "
                    + sd.secondaryRange() + ", " + (sd.ceiling() ? 1 : 0) + ")";
            case Ir.Steep st -> "sf_steep(s)";
            case Ir.Slope sl -> "sf_slope(s, " + sl.min() + ", " + sl.max() + ")";
            case Ir.Hole h -> "(s->sd <= 0)";
            case Ir.AboveSurface a -> "(s->y >= s->minSurf)";
            case Ir.Temperature t -> "sf_cold(s)";
            case Ir.Not n -> "(!" + cond(n.target()) + ")";
            // An empty All is true and an empty Any false, as for the empty conjunction and
            // disjunction.
            case Ir.All a -> a.conds().isEmpty() ? "1" : "("
                    + String.join(" && ", a.conds().stream().map(this::cond).toList()) + ")";
            case Ir.Any a -> a.conds().isEmpty() ? "0" : "("
                    + String.join(" || ", a.conds().stream().map(this::cond).toList()) + ")";
            case Ir.Const k -> k.value() ? "1" : "0";
            case Ir.ExternCond e -> "(" + extCondCode[e.index()] + ")";
            default -> throw new Unsupported("condition " + c.getClass().getSimpleName());
        };
    }

    private void rule(StringBuilder b, Ir.Rule r, String ind) {
        switch (r) {
            case Ir.Seq s -> { for (Ir.Rule c : s.rules()) rule(b, c, ind); }
            case Ir.Test t -> {
                b.append(ind).append("if (").append(cond(t.cond())).append(") {\n");
                rule(b, t.then(), ind + "  ");
                b.append(ind).append("}\n");
            }
            // A State returns its id, so the first matching rule in sequence order decides the
            // block.
            case Ir.State st -> b.append(ind).append("return ").append(stateIds.get(st.state())).append(";\n");
            case Ir.Bands bd -> b.append(ind).append("return sf_band(s);\n");
            case Ir.ExternRule e -> b.append(ind).append(extRuleCode[e.index()]).append('\n');
            default -> throw new Unsupported("rule " + r.getClass().getSimpleName());
        }
    }

    /** One temperature noise as a function {@code (sp, x, y) -> value}: the sum of its present simplex levels, each
        level's input factor halved and value factor doubled from the one before. */
    private String simplexFn(int t, String name) {
        StringBuilder b = new StringBuilder("double ").append(name)
                .append("(__global const int* sp, double x, double y) {\n  double d0 = 0.0;\n");
        // Each later level halves the input factor and doubles the value factor; a missing level
        // still advances both.
        double d1 = simplexInput[t], d2 = simplexValue[t];
        for (int l = 0; l < simplexLevels[t].length; l++) {
            if (simplexLevels[t][l] >= 0) {
                b.append("  d0 += sx_value(sp + ").append(tSimplex + simplexLevels[t][l])
                        .append(", x * ").append(d(d1)).append(" + 0.0, y * ").append(d(d1)).append(" + 0.0) * ")
                        .append(d(d2)).append(";\n");
            }
            d1 /= 2.0;
            d2 *= 2.0;
        }
        return b.append("  return d0;\n}\n").toString();
    }

    /** SimplexNoise.getValue in 2D over a level's permutation table, and the three temperature noises built on it. */
    private String climate() {
        // The skew and unskew factors of 2D simplex: F2 = (sqrt3 - 1) / 2, about 0.366, and G2 =
        // (3 - sqrt3) / 6, about 0.211.
        double sqrt3 = Math.sqrt(3), f2 = 0.5 * (sqrt3 - 1), g2 = (3 - sqrt3) / 6;
        return ("/* SimplexNoise.getValue(x, y) */\n"
                + "double sx_corner(int g, double x, double y) {\n"
                + "  __constant const int* G = SX_GRAD + g * 3;\n"
                + "  double d1 = 0.5 - x * x - y * y - 0.0 * 0.0;\n"
                + "  if (d1 < 0.0) return 0.0;\n"
                + "  d1 *= d1;\n"
                + "  return d1 * d1 * ((double) G[0] * x + (double) G[1] * y + (double) G[2] * 0.0);\n"
                + "}\n"
                + "double sx_value(__global const int* p, double x, double y) {\n"
                + "  double d0 = (x + y) * SX_F2;\n"
                + "  int i = jfloor(x + d0), j = jfloor(y + d0);\n"
                + "  double d1 = (double) (i + j) * SX_G2;\n"
                + "  double d2 = (double) i - d1, d3 = (double) j - d1;\n"
                + "  double d4 = x - d2, d5 = y - d3;\n"
                + "  int k, l;\n"
                + "  if (d4 > d5) { k = 1; l = 0; } else { k = 0; l = 1; }\n"
                + "  double d6 = d4 - (double) k + SX_G2, d7 = d5 - (double) l + SX_G2;\n"
                + "  double d8 = d4 - 1.0 + 2.0 * SX_G2, d9 = d5 - 1.0 + 2.0 * SX_G2;\n"
                + "  int i1 = i & 0xFF, j1 = j & 0xFF;\n"
                + "  int k1 = p[(i1 + p[j1 & 0xFF]) & 0xFF] % 12;\n"
                + "  int l1 = p[(i1 + k + p[(j1 + l) & 0xFF]) & 0xFF] % 12;\n"
                + "  int i2 = p[(i1 + 1 + p[(j1 + 1) & 0xFF]) & 0xFF] % 12;\n"
                + "  double d10 = sx_corner(k1, d4, d5), d11 = sx_corner(l1, d6, d7), d12 = sx_corner(i2, d8, d9);\n"
                + "  return 70.0 * (d10 + d11 + d12);\n"
                + "}\n").replace("SX_F2", d(f2)).replace("SX_G2", d(g2))
                + simplexFn(0, "sx_temperature") + simplexFn(1, "sx_frozen") + simplexFn(2, "sx_info");
    }

    /** The surface kernels' OpenCL source: the sections' unpack {@code k_sunpack}, the per-column rule walk
        {@code k_sbuild}, the section packer {@code k_spack} and the worldgen heightmaps {@code k_sheights}.
        {@link #specBase} must be set before this is called. */
    public String source(String commonArgs, String ctxInit, String commonInit, int metaInts) {
        if (specBase < 0) throw new IllegalStateException("specBase not set");
        // At least one slot so the emitted nv and nd arrays are never zero length.
        int nslot = Math.max(1, slotSpec.length);
        int surfaceSlot = -1;
        // If the surface noise is also a rule slot, k_sbuild seeds that slot's cache with the
        // value it already computed.
        for (int i = 0; i < slotSpec.length; i++) if (slotSpec[i] == surfaceNoise) surfaceSlot = i;
        StringBuilder b = new StringBuilder("// ---- surface (gpu.surface.SurfaceSpec) ----\n");
        b.append("#define SF_MINY ").append(minY).append("\n#define SF_H ").append(height)
            .append("\n#define SF_QY ").append(quartsY).append("\n");
        // Sections are 16 blocks high; the height is taken as a multiple of 16.
        b.append("#define SF_NSEC " ).append(height / 16).append("\n#define SF_META ").append(metaInts).append("\n");
        b.append("#define SF_WIN ").append(windowInts).append("\n#define SF_DEFAULT ").append(defaultId)
            .append("\n#define SF_NSTATES ").append(states.size()).append("\n");
        b.append("#define SF_TPRED ").append(tPred).append("\n#define SF_PW ").append(predWords)
            .append("\n#define SF_TINFO ").append(tInfo).append("\n#define SF_TBANDS ").append(tBands)
            .append("\n#define SF_NBANDS ").append(nbands).append("\n");
        b.append("#define SF_TSEED ").append(tSeed).append("\n#define SF_ZSEED (s->zs)\n#define SF_TSNOW ")
            .append(tSnow).append("\n#define SF_SNOWLINE ").append(snowLine).append('\n').append(SEED64);
        // SF_EXT reads the offset slot of table k, not the table's data itself.
        if (!extData.isEmpty()) b.append("#define SF_TEXT ").append(tExt).append("\n#define SF_EXT(k) (s->sp[SF_TEXT + (k)])\n");
        if (externNoise) {
            b.append("#define SF_SPEC(i) (").append(specBase).append(" + (i))\n");
            b.append("int sf_between(double v, double mn, double mx) { return v >= mn && v <= mx; }\n");
        }
        b.append("#define SN_SECONDARY ").append(specBase + secondaryNoise)
            .append("\n#define SN_BANDS ").append(specBase + bandsNoise).append("\n");
        b.append("__constant int SX_GRAD[48] = {1,1,0, -1,1,0, 1,-1,0, -1,-1,0, 1,0,1, -1,0,1, 1,0,-1, -1,0,-1,"
            + " 0,1,1, 0,-1,1, 0,1,-1, 0,-1,-1, 1,1,0, 0,-1,1, -1,1,0, 0,-1,-1};\n");
        // SF_KIND and SF_HM are indexed by state id, so they cover every state including those
        // added after the base.
        b.append("__constant uchar SF_KIND[").append(states.size()).append("] = {");
        for (int i = 0; i < states.size(); i++) b.append(i == 0 ? "" : ",").append(kind(states.get(i)));
        b.append("};\n");
        b.append("__constant uchar SF_HM[").append(states.size()).append("] = {");
        for (int i = 0; i < states.size(); i++) {
            BlockState s = states.get(i);
            // Bit 1: opaque for WORLD_SURFACE_WG, bit 2: opaque for OCEAN_FLOOR_WG, bit 4: has a
            // fluid, which k_spack uses for its fluid marks.
            int m = (Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(s) ? 1 : 0)
                    | (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(s) ? 2 : 0)
                    | (s.getFluidState().isEmpty() ? 0 : 4);
            b.append(i == 0 ? "" : ",").append(m);
        }
        b.append("};\n");

        // The per-column state the rule walk reads.
        b.append("typedef struct {\n"
            + "  Ctx* c; __global const int* sp; __global const ushort* win; __global const int* tops; __global const ushort* col;\n" // col = the column's blocks, for the ceiling stone-depth scan
            + "  int x, y, z, lx, lz, wqx0, wqz0;\n" // x, z world coordinates, lx, lz in the chunk; wqx0/wqz0 the window's low corner in quarts
            + "  int sd, minSurf, sda, wh, bio, runBottom, steep, secDone;\n" // bio -1 and steep 0 until needed; sda = stone depth above; runBottom INT_MAX unset
            + "  long zs;\n" // the zoom seed, hoisted out of the per-block biome zoom
            + "  double sec;\n" // the secondary noise, valid when secDone
            + "  double nv[" + nslot + "]; uchar nd[" + nslot + "];\n" // per-slot noise cache
            + "} SC;\n");
        b.append("int jd2i(double d) { if (d != d) return 0; if (d >= 2147483647.0) return 2147483647; if (d <= -2147483648.0) return (int) 0x80000000; return (int) d; }\n"
            + "int jd2i_floor(double d) { int i = jd2i(d); return d < (double) i ? i - 1 : i; }\n"
            + "int sf_iadd(int a, int b) { return (int) ((uint) a + (uint) b); }\n"
            + "long sf_round(double a) {\n"
            + "  long bits = as_long(a);\n"
            + "  long be = (bits & 0x7FF0000000000000L) >> 52;\n"
            + "  long shift = (52 - 1 + 1023) - be;\n"
            + "  if ((shift & -64L) == 0) {\n"
            + "    long r = (bits & 0x000FFFFFFFFFFFFFL) | 0x0010000000000000L;\n"
            + "    if (bits < 0) r = -r;\n"
            + "    return ((r >> shift) + 1) >> 1;\n"
            + "  }\n"
            + "  return (long) a;\n"
            + "}\n")
            .append(LCG)
            .append("int sf_win(SC* s, int qx, int qy, int qz) {\n"
            + "  int lo = SF_MINY >> 2, hi = lo + SF_QY - 1;\n"
            + "  int y = qy < lo ? lo : qy > hi ? hi : qy;\n"
            + "  return s->win[((y - lo) * 6 + (qz - s->wqz0)) * 6 + (qx - s->wqx0)];\n"
            + "}\n"
            + "/* BiomeManager.getBiome over the chunk's window of stored quart biomes; a call (it runs at most once per block), since\n"
            + "   inlined into every biome test of the rules it made Terralith's program build a third longer, as sf_cold does */\n"
            + "NI int sf_zoom(SC* s, int x, int y, int z) {\n"
            + "  int i = x - 2, j = y - 2, k = z - 2;\n"
            + "  int l = i >> 2, i1 = j >> 2, j1 = k >> 2;\n"
            + "  double d0 = (double) (i & 3) / 4.0, d1 = (double) (j & 3) / 4.0, d2 = (double) (k & 3) / 4.0;\n"
            + "  int k1 = 0; double d3 = INFINITY;\n"
            + "  for (int l1 = 0; l1 < 8; l1++) {\n"
            + "    int fx = (l1 & 4) == 0, fy = (l1 & 2) == 0, fz = (l1 & 1) == 0;\n"
            + "    int i2 = fx ? l : l + 1, j2 = fy ? i1 : i1 + 1, k2 = fz ? j1 : j1 + 1;\n"
            + "    double d4 = fx ? d0 : d0 - 1.0, d5 = fy ? d1 : d1 - 1.0, d6 = fz ? d2 : d2 - 1.0;\n"
            + "    long h = sf_lcg(SF_ZSEED, (long) i2); h = sf_lcg(h, (long) j2); h = sf_lcg(h, (long) k2);\n"
            + "    h = sf_lcg(h, (long) i2); h = sf_lcg(h, (long) j2); h = sf_lcg(h, (long) k2);\n"
            + "    double f0 = sf_fiddle(h); h = sf_lcg(h, SF_ZSEED); double f1 = sf_fiddle(h); h = sf_lcg(h, SF_ZSEED); double f2 = sf_fiddle(h);\n"
            + "    double a = d6 + f2, bb = d5 + f1, cc = d4 + f0;\n"
            + "    double d7 = a * a + bb * bb + cc * cc;\n"
            + "    if (d3 > d7) { k1 = l1; d3 = d7; }\n"
            + "  }\n"
            + "  return sf_win(s, (k1 & 4) == 0 ? l : l + 1, (k1 & 2) == 0 ? i1 : i1 + 1, (k1 & 1) == 0 ? j1 : j1 + 1);\n"
            + "}\n"
            + "int sf_bio(SC* s) { if (s->bio < 0) s->bio = sf_zoom(s, s->x, s->y, s->z); return s->bio; }\n"
            + "int sf_pred(SC* s, int slot) { return (s->sp[SF_TPRED + sf_bio(s) * SF_PW + (slot >> 5)] >> (slot & 31)) & 1; }\n"
            + "double sf_noise(SC* s, int slot, int spec) {\n"
            + "  if (!s->nd[slot]) { s->nv[slot] = nn(s->c, spec, (double) s->x, 0.0, (double) s->z); s->nd[slot] = 1; }\n"
            + "  return s->nv[slot];\n"
            + "}\n"
            + "int sf_noise_in(SC* s, int slot, int spec, double mn, double mx) { double v = sf_noise(s, slot, spec); return v >= mn && v <= mx; }\n"
            + "int sf_grad(SC* s, int lo, int hi, int gi) {\n"
            + "  int y = s->y;\n"
            + "  if (y <= lo) return 1;\n" // true at or below lo
            + "  if (y >= hi) return 0;\n" // false at or above hi
            + "  double d = jmap((double) y, (double) lo, (double) hi, 1.0, 0.0);\n"
            + "  Xo r = xo_at((ulong) sf_seed64(s->sp, SF_TSEED + 6 + 4 * gi), (ulong) sf_seed64(s->sp, SF_TSEED + 8 + 4 * gi), s->x, y, s->z);\n"
            + "  return (double) xo_nextFloat(&r) < d;\n"
            + "}\n"
            + "double sf_secondary(SC* s) {\n"
            + "  if (!s->secDone) { s->sec = nn(s->c, SN_SECONDARY, (double) s->x, 0.0, (double) s->z); s->secDone = 1; }\n"
            + "  return s->sec;\n"
            + "}\n"
            + "int sf_below(SC* s) {\n"
            + "  if (s->runBottom >= s->y) {\n"
            + "    int k2 = -32512;\n"
            + "    for (int j3 = s->y - 1; j3 >= SF_MINY - 1; j3--) {\n"
            + "      int kd = j3 >= SF_MINY ? SF_KIND[s->col[j3 - SF_MINY]] : 0;\n"
            + "      if (kd != 2) { k2 = j3 + 1; break; }\n" // the bottom of the run of solid blocks below y
            + "    }\n"
            + "    s->runBottom = k2;\n"
            + "  }\n"
            + "  return s->y - s->runBottom + 1;\n" // the solid blocks from y down to the run's bottom
            + "}\n"
            + "int sf_stone(SC* s, int offset, int addSurface, int range, int ceiling) {\n"
            + "  int i = ceiling ? sf_below(s) : s->sda;\n"
            + "  int j = addSurface ? s->sd : 0;\n"
            + "  int k = range == 0 ? 0 : jd2i(jmap(sf_secondary(s), -1.0, 1.0, 0.0, (double) range));\n"
            + "  return i <= 1 + offset + j + k;\n"
            + "}\n"
            + "int sf_steep(SC* s) {\n"
            + "  if (s->steep == 0) {\n"
            + "    int i = s->lx, j = s->lz;\n"
            + "    int k = max(j - 1, 0), l = min(j + 1, 15);\n"
            + "    int i1 = s->tops[i * 16 + k] - 1, j1 = s->tops[i * 16 + l] - 1;\n"
            + "    int r;\n"
            + "    if (j1 >= i1 + 4) r = 1;\n"
            + "    else {\n"
            + "      int k1 = max(i - 1, 0), l1 = min(i + 1, 15);\n"
            + "      int i2 = s->tops[k1 * 16 + j] - 1, j2 = s->tops[l1 * 16 + j] - 1;\n"
            + "      r = i2 >= j2 + 4;\n"
            + "    }\n"
            + "    s->steep = r ? 2 : 1;\n"
            + "  }\n"
            + "  return s->steep == 2;\n"
            + "}\n"
            + "/* Lithostitched's slope condition: the spread of the four neighbouring columns' heights (clamped to the chunk) in [mn, mx] */\n"
            + "int sf_slope(SC* s, int mn, int mx) {\n"
            + "  int x = s->lx, z = s->lz;\n"
            + "  int no = s->tops[x * 16 + max(z - 1, 0)] - 1, so = s->tops[x * 16 + min(z + 1, 15)] - 1;\n"
            + "  int we = s->tops[max(x - 1, 0) * 16 + z] - 1, ea = s->tops[min(x + 1, 15) * 16 + z] - 1;\n"
            + "  int spread = max(max(no, so), max(ea, we)) - min(min(no, so), min(ea, we));\n"
            + "  return spread >= mn && spread <= mx;\n"
            + "}\n"
            + "int sf_band(SC* s) {\n"
            + "  int i = (int) sf_round(nn(s->c, SN_BANDS, (double) s->x, 0.0, (double) s->z) * 4.0);\n"
            + "  return s->sp[SF_TBANDS + (s->y + i + SF_NBANDS) % SF_NBANDS];\n"
            + "}\n"
            + climate()
            + "/* Biome.getTemperature (FROZEN: TemperatureModifier.FROZEN) and coldEnoughToSnow */\n"
            + "NI int sf_cold(SC* s) {\n"
            + "  int bi = sf_bio(s);\n"
            + "  __global const int* info = s->sp + SF_TINFO + bi * 2;\n"
            + "  float f = as_float(info[1]);\n"
            + "  if (info[0] & 4) {\n" // temperatureModifier == FROZEN
            + "    double d0 = sx_frozen(s->sp, (double) s->x * 0.05, (double) s->z * 0.05) * 7.0;\n"
            + "    double d1 = sx_info(s->sp, (double) s->x * 0.2, (double) s->z * 0.2);\n"
            + "    double d2 = d0 + d1;\n"
            + "    if (d2 < 0.3) { double d3 = sx_info(s->sp, (double) s->x * 0.09, (double) s->z * 0.09); if (d3 < 0.8) f = 0.2f; }\n"
            + "  }\n"
            + "  float t;\n"
            + "  int y = s->y - s->sp[SF_TSNOW]; /* Tectonic's snow line reads the height that much lower (0 without it) */\n"
            + "  if (y > SF_SNOWLINE) {\n"
            + "    float f1 = (float) (sx_temperature(s->sp, (double) ((float) s->x / 8.0f), (double) ((float) s->z / 8.0f)) * 8.0);\n"
            + "    t = f - (f1 + (float) y - (float) SF_SNOWLINE) * 0.05f / 40.0f;\n"
            + "  } else t = f;\n"
            + "  return !(t >= 0.15f);\n"
            + "}\n");
        // sf_apply returns the id of the first rule that matches, or -1 when none does.
        b.append("int sf_apply(SC* s) {\n");
        rule(b, program.root, "  ");
        b.append("  return -1;\n}\n"); // -1: no rule matched, the block stays
        // k_sunpack: unpacks each section's 4-bit palette storage into u16 block ids, one work-item per block.
        b.append("__kernel void k_sunpack(__global const long* storage, __global const int* meta, int n,"
                + " __global ushort* blk, __global ushort* blk0) {\n" // blk0 keeps the unbuilt blocks for k_spack's delta
                + "  int g = get_global_id(0); if (g >= n * 256 * SF_H) return;\n"
                + "  int li = g / (256 * SF_H); int r = g % (256 * SF_H); int col = r / SF_H; int yy = r % SF_H; int lx = col >> 4, lz = col & 15;\n"
                + "  int sec = yy >> 4, ly = yy & 15;\n  __global const int* m = meta + (li * SF_NSEC + sec) * SF_META;\n"
                + "  int id = 0;\n  if ((m[0] & 0xff) != 0) {\n    int idx = (ly << 8) | (lz << 4) | lx;\n"
                + "    long w = storage[((long) li * SF_NSEC + sec) * 256 + (idx >> 4)];\n    int pi = (int) ((w >> ((idx & 15) * 4)) & 15L);\n"
                + "    id = pi == 0 ? 0 : m[pi];\n  }\n  blk[g] = (ushort) id; blk0[g] = (ushort) id;\n}\n");
        // k_sbuild: one column per work-item, the rule walk. sflag bit 1: a column's biome needs the CPU step
        // (eroded badlands or a frozen ocean); bit 2: a rule placed air.
        b.append("__kernel void k_sbuild(").append(commonArgs)
            .append(", __global ushort* blk, __global const int* tops, __global const ushort* win,"
                + " __global const int* cpar, __global const int* sp, __global int* sflag, int n) {\n")
            .append("  int g = get_global_id(0); if (g >= n * 256) return;\n").append(ctxInit).append(commonInit)
            .append("  int li = g >> 8, col = g & 255, lx = col >> 4, lz = col & 15;\n"
                    + "  __global const int* cp = cpar + li * 8;\n"
                    + "  SC ss; SC* s = &ss; s->c = c; s->sp = sp; s->zs = sf_seed64(sp, SF_TSEED); s->tops = tops + li * 256; s->win = win + (long) li * SF_WIN;\n"
                    + "  s->wqx0 = cp[0] * 4 - 1; s->wqz0 = cp[1] * 4 - 1; s->lx = lx; s->lz = lz;\n"
                    + "  __global ushort* bc = blk + (long) li * 256 * SF_H + col * SF_H; s->col = bc;\n"
                    + "  int x = cp[0] * 16 + lx, z = cp[1] * 16 + lz; s->x = x; s->z = z;\n"
                    + "  int k1 = s->tops[col];\n" // the column's top, from the heightmap
            // ---- a column whose biome is eroded badlands or a frozen ocean sends the chunk to the CPU step
            + "  int hb = sf_zoom(s, x, k1, z);\n  if (sp[SF_TINFO + hb * 2] & 3) { atomic_or(sflag + li, 1); return; }\n"
            // ---- the per-column prologue (buildSurface) and its block scan ----
            + "  for (int i = 0; i < " + nslot + "; i++) s->nd[i] = 0;\n  s->secDone = 0; s->steep = 0;\n"
            + "  double sn = nn(c, " + (specBase + surfaceNoise) + ", (double) x, 0.0, (double) z);\n"
            + (surfaceSlot >= 0
            ? "  s->nv[" + surfaceSlot + "] = sn; s->nd[" + surfaceSlot + "] = 1;\n" : "")
            + "  Xo nr = xo_at((ulong) sf_seed64(sp, SF_TSEED + 2), (ulong) sf_seed64(sp, SF_TSEED + 4), x, 0, z);\n"
            + "  double ndv = (double) (xo_next(&nr) >> 11) * (double) 1.110223E-16f;\n"
            + "  s->sd = jd2i(sn * 2.75 + 3.0 + ndv * 0.25);\n"
            + "  double ddx = (double) ((float) (x & 15) / 16.0f), ddz = (double) ((float) (z & 15) / 16.0f);\n"
            + "  double la = (double) cp[2] + ddx * ((double) cp[3] - (double) cp[2]);\n  double lb = (double) cp[4] + ddx * ((double) cp[5] - (double) cp[4]);\n"
            + "  s->minSurf = sf_iadd(sf_iadd(jd2i_floor(la + ddz * (lb - la)), s->sd), -8);\n"
            + "  int i2 = 0, j2 = INT_MIN; s->runBottom = INT_MAX;\n" // stone depth above, water height, and the deferred run bottom (ceiling stone depth only)
            + "  for (int y = k1; y >= SF_MINY; y--) {\n"
            + "    int id = y < SF_MINY + SF_H ? bc[y - SF_MINY] : 0;\n    int kd = SF_KIND[id];\n"
            + "    if (kd == 0) { i2 = 0; j2 = INT_MIN; }\n    else if (kd == 1) { if (j2 == INT_MIN) j2 = y + 1; }\n"
            + "    else {\n      i2++;\n      s->sda = i2; s->wh = j2; s->y = y; s->bio = -1;\n"
            // id is a state id, so the default test is an integer compare
            + "      if (id == SF_DEFAULT) {\n        int res = sf_apply(s);\n        if (res >= 0) {\n          bc[y - SF_MINY] = (ushort) res;\n"
            + "          if (SF_KIND[res] == 0) atomic_or(sflag + li, 2);\n        }\n      }\n    }\n  }\n}\n");
        // ---- k_spack: one section per work-group, work-items over its 4096 blocks ----
        b.append("""
            /* finds or adds state s in the section's table of states (64 slots, open addressing), keeping the smallest write position */
            void sp_note(__local int* key, __local int* first, int s, int pos, __local int* over) {
              int h = (int) (((uint) s * 0x9E3779B1u) >> 26);
              for (int p = 0; p < 64; p++) {
                int slot = (h + p) & 63;
                int k = key[slot];
                if (k == -1) { k = atomic_cmpxchg(&key[slot], -1, s); if (k == -1) k = s; }
                if (k == s) { atomic_min(&first[slot], pos); return; }
              }
              *over = 1;
            }
            __kernel __attribute__((reqd_work_group_size(256, 1, 1)))
            void k_spack(__global const ushort* blk0, __global const ushort* blk, __global const int* meta, int n, __global long* sstore,
                         __global int* smeta, __global long* smarks) {
              int g = get_group_id(0); int lid = get_local_id(0);
              int li = g / SF_NSEC, sec = g % SF_NSEC;
              __global const ushort* a = blk0 + (long) li * 256 * SF_H + sec * 16;
              __global const ushort* f = blk + (long) li * 256 * SF_H + sec * 16;
              __global const int* m = meta + (li * SF_NSEC + sec) * SF_META;
              __global int* om = smeta + (long) g * SPM;
              __global long* os = sstore + (long) g * 512;
              __global long* ok = smarks + (long) g * 64;
              /* by col * 16 + ly, col = x * 16 + z */
              __local ushort la[4096]; __local ushort lf[4096];
              __local int pal[256]; __local int hist[256];
              /* the states of the section's palette (first -1) and those the writes bring (first: their first write's position) */
              __local int hkey[64]; __local int hfirst[64]; __local int hrank[64];
              __local ushort mk16[256];
              __local int changed, lsize, lbits, nnew, over;
              if (lid == 0) { changed = 0; nnew = 0; over = 0; }
              if (lid < 64) { hkey[lid] = -1; hfirst[lid] = 0x7fffffff; }
              barrier(CLK_LOCAL_MEM_FENCE);
              int ch = 0;
              for (int e = lid; e < 4096; e += 256) {
                int col = e >> 4, ly = e & 15;
                ushort av = a[col * SF_H + ly], fv = f[col * SF_H + ly];
                la[e] = av; lf[e] = fv;
                ch |= av != fv;
              }
              if (ch) atomic_or(&changed, 1);
              barrier(CLK_LOCAL_MEM_FENCE);
              if (!changed) {
                if (lid < 64) ok[lid] = 0;
                if (lid == 0) om[0] = 0;
                return;
              }
              /* the fluid marks of the changed blocks, by y << 8 | z << 4 | x: the 16 x of one row (y, z) per work-item */
              {
                int z = lid & 15, y = lid >> 4; uint mk = 0;
                for (int x = 0; x < 16; x++) {
                  int e = (x * 16 + z) * 16 + y; int fi = lf[e];
                  if (la[e] != fi && (SF_HM[fi] & 4)) mk |= 1u << x;
                }
                mk16[lid] = (ushort) mk;
              }
              int psize = m[0] & 0xff;
              if (lid < psize) { int s = lid == 0 ? 0 : m[lid]; pal[lid] = s; sp_note(hkey, hfirst, s, -1, &over); }
              barrier(CLK_LOCAL_MEM_FENCE);
              if (lid < 64) {
                ok[lid] = (long) ((ulong) mk16[lid * 4] | (ulong) mk16[lid * 4 + 1] << 16 | (ulong) mk16[lid * 4 + 2] << 32 | (ulong) mk16[lid * 4 + 3] << 48);
              }
              /* the column's writes, in their order (y down); a write of the state just noted needs no note */
              {
                int last = -1;
                for (int ly = 15; ly >= 0; ly--) {
                  int ai = la[lid * 16 + ly], fi = lf[lid * 16 + ly];
                  if (ai != fi && fi != last) { sp_note(hkey, hfirst, fi, lid * 16 + 15 - ly, &over); last = fi; }
                }
              }
              barrier(CLK_LOCAL_MEM_FENCE);
              if (lid < 64) {
                int p = hfirst[lid];
                if (p >= 0 && p < 4096) {
                  int rank = 0;
                  for (int j = 0; j < 64; j++) { int q = hfirst[j]; rank += q >= 0 && q < p; }
                  hrank[lid] = rank;
                  atomic_inc(&nnew);
                }
              }
              barrier(CLK_LOCAL_MEM_FENCE);
              if (!over && psize + nnew <= 16) {
                /* no resize: the section's palette, then the new states by first write */
                if (lid < 64) { int p = hfirst[lid]; if (p >= 0 && p < 4096) pal[psize + hrank[lid]] = hkey[lid]; }
                if (lid == 0) { lsize = psize + nnew; lbits = 4; }
              } else if (lid == 0) {
                int size = psize, bits = 4, fail = 0;
                pal[0] = 0;
                for (int i = 1; i < psize; i++) pal[i] = m[i];
                int pos = 0;
                for (int col = 0; col < 256 && !fail; col++) {
                  for (int ly = 15; ly >= 0; ly--, pos++) {
                    int ai = la[col * 16 + ly], fi = lf[col * 16 + ly];
                    if (ai == fi) continue;
                    int found = 0;
                    for (int i = 0; i < size; i++) if (pal[i] == fi) { found = 1; break; }
                    if (found) continue;
                    if (size >= (1 << bits)) {
                      /* PalettedContainer.onResize: the storage's states in index order, then the new one */
                      if (bits >= 8) { fail = 1; break; }
                      bits++;
                      int ns = 0;
                      for (int idx = 0; idx < 4096; idx++) {
                        int c2 = (idx & 15) * 16 + ((idx >> 4) & 15), iy = idx >> 8;
                        int p2 = c2 * 16 + (15 - iy);
                        int st = p2 < pos ? lf[c2 * 16 + iy] : la[c2 * 16 + iy];
                        int have = 0;
                        for (int i = 0; i < ns; i++) if (pal[i] == st) { have = 1; break; }
                        if (!have) pal[ns++] = st;
                      }
                      size = ns;
                    }
                    pal[size++] = fi;
                  }
                }
                lsize = fail ? -1 : size; lbits = bits;
              }
              barrier(CLK_LOCAL_MEM_FENCE);
              int size = lsize, bits = lbits;
              if (size < 0) { if (lid == 0) om[0] = -1; return; }
              for (int i = lid; i < size; i += 256) hist[i] = 0;
              barrier(CLK_LOCAL_MEM_FENCE);
              /* storage: values per long without spanning, as SimpleBitStorage; the counts added once per run of one state */
              int vpl = 64 / bits;
              int words = (4096 + vpl - 1) / vpl;
              for (int w = lid; w < words; w += 256) {
                ulong word = 0;
                int lastSt = -1, pi = 0, run = 0;
                for (int j = 0; j < vpl; j++) {
                  int idx = w * vpl + j; if (idx >= 4096) break;
                  int st = lf[((idx & 15) * 16 + ((idx >> 4) & 15)) * 16 + (idx >> 8)];
                  if (st != lastSt) {
                    if (run) atomic_add(&hist[pi], run);
                    pi = 0;
                    for (int i = 0; i < size; i++) if (pal[i] == st) { pi = i; break; }
                    lastSt = st; run = 0;
                  }
                  run++;
                  word |= ((ulong) pi) << (j * bits);
                }
                if (run) atomic_add(&hist[pi], run);
                os[w] = (long) word;
              }
              barrier(CLK_LOCAL_MEM_FENCE);
              if (lid == 0) { om[0] = size; om[1] = bits; }
              for (int i = lid; i < size; i += 256) { om[2 + i] = pal[i]; om[2 + 256 + i] = hist[i]; }
            }
            /* the two worldgen heightmaps from the built columns: first available above the highest block each predicate holds for */
            __kernel void k_sheights(__global const ushort* blk, int n, __global int* stops) {
              int g = get_global_id(0); if (g >= n * 256) return;
              __global const ushort* c = blk + (long) g * SF_H;
              int ws = SF_MINY, of = SF_MINY, wd = 0, od = 0;
              for (int yy = SF_H - 1; yy >= 0 && !(wd && od); yy--) {
                int hm = SF_HM[c[yy]];
                if (!wd && (hm & 1)) { ws = SF_MINY + yy + 1; wd = 1; }
                if (!od && (hm & 2)) { of = SF_MINY + yy + 1; od = 1; }
              }
              stops[g * 2] = ws; stops[g * 2 + 1] = of;
            }
            """.replace("SPM", Integer.toString(SECTION_META)));
        return b.toString();
    }
}
