package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.gtceu.GtceuVeins;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.pipeline.Compiler;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.ChunkBinding;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;
import dev.milemex.generatoraccelerator2.dfc.runtime.FastFill;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2NoiseChunk;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.LazyInterpolation;
import dev.milemex.generatoraccelerator2.dfc.runtime.MapAllMemo;
import dev.milemex.generatoraccelerator2.dfc.runtime.MarkerPairing;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.dfc.runtime.SlicePool;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.dfc.runtime.VeinRule;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds the compiled chunk programs (column slice programs, cell fill programs,
 * surface level programs, climate samplers) and the material/vein rules to a
 * {@link NoiseChunk}. Any bind failure falls back to the vanilla path on this chunk.
 *
 * <p>The constructor's {@code mapAll} calls run under a per-chunk identity memo
 * ({@link MapAllMemo}), so density functions shared between router entries are
 * mapped once per chunk.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements Ga2NoiseChunk, FastFill.Rules {

    @Shadow @Final private NoiseChunk.BlockStateFiller blockStateRule;
    @Shadow int cellStartBlockX;
    @Shadow int cellStartBlockZ;
    @Shadow int cellStartBlockY;
    @Shadow int inCellX;
    @Shadow int inCellZ;
    @Shadow int inCellY;
    @Shadow int arrayIndex;
    @Shadow long interpolationCounter;
    @Shadow @Final List<NoiseChunk.NoiseInterpolator> interpolators;

    /** Array copy of the interpolators list, rebuilt when its size changes. */
    @Unique
    private NoiseChunk.NoiseInterpolator[] ga2$interpolatorArray;

    /** The compiled chunk programs bound to this chunk. */
    @Unique
    private ChunkBinding ga2$binding;

    /** The compiled (and bound) preliminary-surface-level programs for this chunk. */
    @Unique
    private SurfaceLevels ga2$levelProgram;

    /** Climate samplers bound to the compiled point programs. */
    @Unique
    private BoundSampler[] ga2$samplers;

    /** The chunk's random state, kept to bind the biome sampler. */
    @Unique
    private RandomState ga2$randomState;

    /** Pairing made in ga2$bindLevels, handed on to ga2$bind. */
    @Unique
    private MarkerPairing ga2$pairing;

    /** The router produced by the constructor's mapAll, handed on to the bind injections. */
    @Unique
    private NoiseRouter ga2$wrappedRouter;

    /** Set once ga2$bindLevels has run for this chunk. */
    @Unique
    private boolean ga2$levelsBound;

    /** The identity memo in effect while this chunk's {@code mapAll} wrappers run,
     *  also kept for the cellCache mapping and the climate sampler. */
    @Unique
    private IdentityHashMap<Object, DensityFunction> ga2$mapMemo;

    /** The result of the constructor's last {@code DensityFunction.mapAll}. */
    @Unique
    private DensityFunction ga2$finalDensity;

    /* Records the first two rules added to the constructor's rule list. */

    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean ga2$recordRule(List<Object> rules, Object rule, Operation<Boolean> original) {
        // Only the first two rules added are kept. Counting continues past two, so
        // ga2$materialRules can later report that there were too many.
        if (ga2$materialRules == null) ga2$materialRules = new Object[2];
        if (ga2$ruleCount < 2) ga2$materialRules[ga2$ruleCount] = rule;
        // The count grows on every add, including those beyond the stored two. A count above 2
        // turns off the fast rule path.
        ga2$ruleCount++;
        return original.call(rules, rule);
    }

    @Unique private Object[] ga2$materialRules;

    @Unique private int ga2$ruleCount;

    /* The vein rule is built locally in NoiseChunk's constructor via
     * OreVeinifier.create; wrapping that call stashes the vanilla filler and
     * builds the transcribed rule. ga2$noVeins caches GtceuVeins.removesVeins()
     * once per chunk. */

    @Override
    public Object[] ga2$materialRules() {
        /* With more than two recorded rules there is no fast path. */
        return ga2$ruleCount <= 2 ? ga2$materialRules : null;
    }

    /**
     * require = 0 lets the mixin load when NoiseChunk's constructor does not call
     * OreVeinifier.create. In that case no vein filler is recorded, both vein queries return their
     * input or false, and the vanilla rule stays in use.
     */
    @WrapOperation(
            method = "<init>",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/OreVeinifier;create(Lnet/minecraft/world/level/levelgen/DensityFunction;Lnet/minecraft/world/level/levelgen/DensityFunction;Lnet/minecraft/world/level/levelgen/DensityFunction;Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;)Lnet/minecraft/world/level/levelgen/NoiseChunk$BlockStateFiller;"))
    private NoiseChunk.BlockStateFiller ga2$recordVeins(DensityFunction toggle, DensityFunction ridged,
                                                       DensityFunction gap, PositionalRandomFactory random,
                                                       Operation<NoiseChunk.BlockStateFiller> original) {
        NoiseChunk.BlockStateFiller filler = original.call(toggle, ridged, gap, random);
        ga2$veinFiller = filler;
        // Whether veins are removed is read once per chunk. When they are, no transcription is
        // built, so ga2$fastVeinRule always returns the rule it was given.
        ga2$noVeins = GtceuVeins.removesVeins();
        ga2$veinTranscription = ga2$noVeins ? null : VeinRule.of(toggle, ridged, gap, random);
        return filler;
    }

    @Unique private NoiseChunk.BlockStateFiller ga2$veinFiller;

    @Unique private VeinRule ga2$veinTranscription;

    @Unique private boolean ga2$noVeins;

    @Override
    public NoiseChunk.BlockStateFiller ga2$fastVeinRule(NoiseChunk.BlockStateFiller rule) {
        VeinRule fast = ga2$veinTranscription;
        // The filler is matched by identity, so only the exact object this constructor received
        // from OreVeinifier.create is replaced. Any other rule is returned unchanged.
        return fast != null && rule == ga2$veinFiller ? fast : rule;
    }

    @Override
    public boolean ga2$placesNoVein(Object rule) {
        /* True when veins are removed and the rule is this chunk's vein filler. */
        return ga2$noVeins && rule == ga2$veinFiller;
    }

    @Override public DensityFunction ga2$finalDensityCache() { return ga2$finalDensity; }

    @Override public NoiseChunk.BlockStateFiller ga2$blockStateRule() { return blockStateRule; }

    /** Moves to a new Z position without updating the interpolators. */
    @Override
    public void ga2$stepZ(int blockZ, double zInCellFraction) {
        // This step only moves the position and bumps interpolationCounter. Interpolators are not
        // touched here; the stored Z fraction, read back through ga2$dz, is what carries the Z
        // position.
        this.inCellZ = blockZ - this.cellStartBlockZ;
        // The counter is increased so that caches keyed on interpolationCounter treat this as a
        // new position even though no interpolator was updated.
        this.interpolationCounter++;
        ga2$dz = zInCellFraction;
    }

    @Unique
    private NoiseChunk.NoiseInterpolator[] ga2$interpolators() {
        NoiseChunk.NoiseInterpolator[] array = ga2$interpolatorArray;
        // The cached array is rebuilt only when the list size changes. Replacing a list element
        // while keeping the same size would leave the array out of date.
        if (array == null || array.length != interpolators.size()) {
            array = interpolators.toArray(new NoiseChunk.NoiseInterpolator[0]);
            ga2$interpolatorArray = array;
        }
        return array;
    }

    @Inject(method = "updateForY", at = @At("HEAD"), cancellable = true)
    private void ga2$updateForY(int blockY, double yInCellFraction, CallbackInfo ci) {
        ga2$stepY(blockY, yInCellFraction);
        // The vanilla updateForY is always cancelled. ga2$stepY sets inCellY and updates every
        // interpolator itself.
        ci.cancel();
    }

    @Inject(method = "updateForX", at = @At("HEAD"), cancellable = true)
    private void ga2$updateForX(int blockX, double xInCellFraction, CallbackInfo ci) {
        ga2$stepX(blockX, xInCellFraction);
        ci.cancel();
    }

    @Override
    public void ga2$stepY(int blockY, double yInCellFraction) {
        this.inCellY = blockY - this.cellStartBlockY;
        for (NoiseChunk.NoiseInterpolator interpolator : ga2$interpolators()) {
            interpolator.updateForY(yInCellFraction);
        }
    }

    @Override
    public void ga2$stepX(int blockX, double xInCellFraction) {
        this.inCellX = blockX - this.cellStartBlockX;
        for (NoiseChunk.NoiseInterpolator interpolator : ga2$interpolators()) {
            interpolator.updateForX(xInCellFraction);
        }
    }

    /* With lazy interpolation enabled, updateForZ only records the position and
     * the Z fraction; otherwise the vanilla body runs. */

    @Inject(method = "updateForZ", at = @At("HEAD"), cancellable = true)
    private void ga2$lazyUpdateForZ(int blockZ, double zInCellFraction, CallbackInfo ci) {
        // With lazy interpolation off, the vanilla updateForZ body runs and updates the
        // interpolators itself.
        if (!LazyInterpolation.ENABLED) return;
        this.inCellZ = blockZ - this.cellStartBlockZ;
        this.interpolationCounter++;
        ga2$dz = zInCellFraction;
        ci.cancel();
    }

    /** Runs the router's mapAll under a fresh per-chunk identity memo. */
    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"))
    private NoiseRouter ga2$mapRouter(NoiseRouter router, DensityFunction.Visitor visitor,
                                      Operation<NoiseRouter> original) {
        // A fresh memo is created for each chunk. Density functions shared between router entries
        // then map to a single wrapper inside this chunk, and wrappers are not shared across
        // chunks.
        IdentityHashMap<Object, DensityFunction> memo = new IdentityHashMap<>();
        ga2$mapMemo = memo;
        NoiseRouter wrapped = MapAllMemo.with(memo, () -> original.call(router, visitor));
        /* Stashed for ga2$bindLevels and ga2$bind. */
        ga2$wrappedRouter = wrapped;
        return wrapped;
    }

    /* The constructor's DensityFunction mapAll, under the same memo as the router. */
    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction ga2$mapCellCache(DensityFunction df, DensityFunction.Visitor visitor,
                                             Operation<DensityFunction> original) {
        IdentityHashMap<Object, DensityFunction> memo = ga2$mapMemo;
        // With no memo held, the mapAll runs without memoisation, so shared nodes are mapped
        // separately.
        DensityFunction mapped = memo == null ? original.call(df, visitor)
                : MapAllMemo.with(memo, () -> original.call(df, visitor));
        // The last mapAll result seen in the constructor is kept and returned by
        // ga2$finalDensityCache.
        ga2$finalDensity = mapped;
        return mapped;
    }

    /* The climate sampler's mapAll, under the same memo as the router while it is still held. */
    @WrapOperation(
            method = "cachedClimateSampler",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction ga2$mapClimate(DensityFunction df, DensityFunction.Visitor visitor,
                                           Operation<DensityFunction> original) {
        IdentityHashMap<Object, DensityFunction> memo = ga2$mapMemo;
        return memo == null ? original.call(df, visitor)
                : MapAllMemo.with(memo, () -> original.call(df, visitor));
    }

    /* Binds the surface level programs right after preliminarySurfaceLevel is
     * assigned; the pairing made here is reused by ga2$bind. */
    @Inject(
            method = "<init>",
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.PUTFIELD,
                    shift = At.Shift.AFTER,
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;preliminarySurfaceLevel:Lnet/minecraft/world/level/levelgen/DensityFunction;"),
            require = 0
    )
    private void ga2$bindLevels(
            int horizontalCellCount, RandomState randomState, int startBlockX, int startBlockZ,
            NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings noiseGeneratorSettings, Aquifer.FluidPicker fluidPicker,
            Blender blender, CallbackInfo ci
    ) {
        // This flag is set before any early return, so ga2$bind knows this point was reached and
        // does not bind the levels a second time.
        ga2$levelsBound = true;
        ProgramSet matched = DfcHooks.enabled() ? ((Ga2RandomState) randomState).ga2$programs() : null;
        if (matched == null || (matched.surfaceLevels() == null && matched.column() == null && matched.cells().isEmpty())) return;
        ga2$pairing = ga2$pairing(randomState, ga2$wrappedRouter);
        // Surface level programs are bound only when the blender is Blender.empty(); with blending
        // active, vanilla surface levels are used.
        if (ga2$pairing != null && matched.surfaceLevels() != null && blender == Blender.empty()) {
            ga2$bindLevelProgram(matched, ga2$pairing);
        }
    }

    @Inject(
            method = "<init>",
            at = @At("TAIL")
    )
    private void ga2$bind(
            int horizontalCellCount, RandomState randomState, int startBlockX, int startBlockZ,
            NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings noiseGeneratorSettings, Aquifer.FluidPicker fluidPicker,
            Blender blender, CallbackInfo ci
    ) {
        ga2$randomState = randomState;
        /* Consume the constructor stashes. */
        NoiseRouter constructed = ga2$wrappedRouter;
        // The router stash is cleared whether or not binding continues, so the chunk does not keep
        // the router alive after construction.
        ga2$wrappedRouter = null;
        // The vein toggle is taken from the constructed router before any early return, so it is
        // available even when hooks are disabled.
        ga2$veinToggle = constructed == null ? null : constructed.veinToggle();
        MarkerPairing early = ga2$pairing;
        ga2$pairing = null;
        if (!DfcHooks.enabled()) return;

        ProgramSet matched = ((Ga2RandomState) randomState).ga2$programs();
        if (matched == null) return;
        boolean hasLevels = matched.surfaceLevels() != null && blender == Blender.empty();
        boolean hasPrograms = matched.column() != null || !matched.cells().isEmpty();
        if (!hasLevels && !hasPrograms) return;
        MarkerPairing pairing;
        // When the field injection ran, its pairing is reused. A null pairing means matching
        // already failed there, so this chunk stays vanilla.
        if (ga2$levelsBound) {
            /* Levels were already handled by ga2$bindLevels; reuse its pairing. */
            pairing = early;
            if (pairing == null) return;
        } else {
            // This branch runs only when the preliminarySurfaceLevel injection did not apply.
            // Pairing and level binding both happen here instead.
            pairing = ga2$pairing(randomState, constructed);
            if (pairing == null) return;
            if (hasLevels) ga2$bindLevelProgram(matched, pairing);
        }
        if (!hasPrograms) return;
        try {
            ga2$binding = ChunkBinding.bind((NoiseChunk) (Object) this, matched, pairing);
        } catch (RuntimeException bindFailure) {
            // With fail-on-codegen-error set, the failure propagates out of the constructor and no
            // vanilla fallback is used.
            if (DfcConfig.failOnCodegenError()) throw bindFailure;
            // Only the first three failures are logged with a stack trace. After that, a one-line
            // summary is logged at every multiple of 1000. The counter is shared with the other
            // bind paths.
            if (BIND_FAILURES.getAndIncrement() < 3) {
                Compiler.LOGGER.error("program bind failed -> vanilla path for chunk", bindFailure);
            } else if (BIND_FAILURES.get() % 1000 == 0) {
                Compiler.LOGGER.error("program bind failed for {} chunks so far (vanilla path): {}", BIND_FAILURES.get(), bindFailure.toString());
            }
            ga2$binding = null;
        }
    }

    /** Pairs the random state's router with this chunk's wrapped router
     *  ({@link MarkerPairing#of}); when no wrapped router was stashed, it is
     *  rebuilt with mapAll. On failure the chunk stays on the vanilla path
     *  and null is returned. */
    @Unique
    private MarkerPairing ga2$pairing(RandomState randomState, NoiseRouter wrapped) {
        try {
            NoiseRouter base = randomState.router();
            // The rebuild uses the chunk's own wrap visitor and runs without the per-chunk memo.
            if (wrapped == null) wrapped = base.mapAll(((NoiseChunkAccessor) this)::ga2$wrap);
            return MarkerPairing.of(base, wrapped);
        } catch (RuntimeException matchFailure) {
            if (DfcConfig.failOnCodegenError()) throw matchFailure;
            if (BIND_FAILURES.getAndIncrement() < 3) {
                Compiler.LOGGER.error("chunk density functions unmatched to compiled programs -> vanilla path for chunk", matchFailure);
            }
            return null;
        }
    }

    @Unique
    private void ga2$bindLevelProgram(ProgramSet matched, MarkerPairing pairing) {
        try {
            // On failure ga2$levelProgram keeps its previous value, which is null during
            // construction, so vanilla surface levels are used.
            ga2$levelProgram = SurfaceLevels.bind(matched.surfaceLevels(), pairing);
        } catch (RuntimeException bindFailure) {
            if (DfcConfig.failOnCodegenError()) throw bindFailure;
            if (BIND_FAILURES.getAndIncrement() < 3) {
                Compiler.LOGGER.error("surface level program bind failed -> vanilla surface levels for chunk", bindFailure);
            }
        }
    }

    @Unique private static final AtomicLong BIND_FAILURES = new AtomicLong();

    @Inject(method = "stopInterpolation", at = @At("RETURN"))
    private void ga2$releaseBinding(CallbackInfo ci) {
        ga2$releaseFill();
    }

    /** Drops the binding, memo and samplers and hands the interpolator slices
     *  back to the pool. */
    @Override
    public void ga2$releaseFill() {
        // After this the fill redirects fall back to the vanilla fillArray until a new binding is
        // made.
        ga2$binding = null;
        // Once the memo is dropped, later climate-sampler mapAll calls run without memoisation.
        ga2$mapMemo = null;
        ga2$samplers = null;
        /* Return the slices to the pool and park the RELEASED_SLICE sentinel;
         * fillSlice restores real slices on its next call. */
        for (NoiseChunk.NoiseInterpolator interpolator : ga2$interpolators()) {
            NoiseInterpolatorAccessor accessor = (NoiseInterpolatorAccessor) interpolator;
            double[][] s0 = accessor.ga2$slice0();
            double[][] s1 = accessor.ga2$slice1();
            accessor.ga2$setSlice0(RELEASED_SLICE);
            accessor.ga2$setSlice1(RELEASED_SLICE);
            // Both slots are set to the sentinel before the old arrays go back to the pool, so the
            // interpolator never keeps a reference to an array the pool may already have handed to
            // another chunk.
            if (s0 != RELEASED_SLICE) SlicePool.give(s0);
            // s1 is handed to the pool only when it is a different array from s0, so an
            // interpolator whose two slots share one array never puts the same array in the pool
            // twice.
            if (s1 != RELEASED_SLICE && s1 != s0) SlicePool.give(s1);
        }
        ga2$slicesReleased = true;
    }

    /**
     * A single shared zero-length array marks a released slot. It is compared by identity, so it
     * must never be resized or filled; ga2$restoreSlices replaces it with a new or pooled array
     * instead of writing into it.
     */
    @Unique private static final double[][] RELEASED_SLICE = new double[0][];
    @Unique private boolean ga2$slicesReleased;

    /* Re-creates released slices before the next fillSlice uses them. */
    @Inject(method = "fillSlice", at = @At("HEAD"))
    private void ga2$restoreSlices(boolean first, int cellX, CallbackInfo ci) {
        // Only the first fillSlice after a release does any work; every later call returns here
        // until ga2$releaseFill runs again.
        if (!ga2$slicesReleased) return;
        ga2$slicesReleased = false;
        NoiseChunkAccessor acc = (NoiseChunkAccessor) this;
        // Slices hold one more entry than there are cells on each axis because the corner samples
        // are shared between cells. With 4 horizontal cells and 48 vertical cells, each slice is 5
        // by 49.
        int sliceWidth = acc.ga2$cellCountXZ() + 1;
        int sliceHeight = acc.ga2$cellCountY() + 1;
        for (NoiseChunk.NoiseInterpolator interpolator : ga2$interpolators()) {
            NoiseInterpolatorAccessor accessor = (NoiseInterpolatorAccessor) interpolator;
            /* Only slots still holding the sentinel are refilled. */
            if (accessor.ga2$slice0() == RELEASED_SLICE) {
                /* Prefer a pooled slice over allocating a new one. */
                double[][] recycled = SlicePool.take(sliceWidth, sliceHeight);
                /* set-back, not mutate-in-place: the accessor getter returns the
                 * field reference itself, so an in-place fill of the shared
                 * RELEASED_SLICE sentinel would poison it for every later acquire */
                accessor.ga2$setSlice0(recycled != null ? recycled : new double[sliceWidth][sliceHeight]);
            }
            // This slot is checked separately from slice0, so a slot that already holds a real
            // array keeps it.
            if (accessor.ga2$slice1() == RELEASED_SLICE) {
                double[][] recycled = SlicePool.take(sliceWidth, sliceHeight);
                accessor.ga2$setSlice1(recycled != null ? recycled : new double[sliceWidth][sliceHeight]);
            }
        }
    }

    /** The plane fills of a {@code fillSlice}: execute a compiled column
     *  program writing the whole slice at once, or fall back to the vanilla
     *  {@code fillArray}. */
    @Redirect(
            method = "fillSlice",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"))
    private void ga2$fillSliceColumn(NoiseChunk.NoiseInterpolator interpolator, double[] slice,
                                     DensityFunction.ContextProvider provider) {
        ChunkBinding b = ga2$binding;
        // The hooks are checked on every call, so turning them off at runtime switches
        // already-bound chunks back to vanilla fills.
        if (b == null || !DfcHooks.enabled() || !b.handles(interpolator)) {
            interpolator.fillArray(slice, provider);
            return;
        }
        b.fillSliceColumn(interpolator, slice);
    }

    /** The per-cell fills of {@code selectCellYZ}: run the compiled cell program
     *  when the binding handles the function, otherwise the vanilla
     *  {@code fillArray}. */
    @Redirect(
            method = "selectCellYZ",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/DensityFunction;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"))
    private void ga2$fillCell(DensityFunction densityFunction, double[] output, DensityFunction.ContextProvider provider) {
        ChunkBinding b = ga2$binding;
        if (b != null && DfcHooks.enabled() && b.handlesCell(densityFunction)) {
            b.fillCell(densityFunction, output);
            return;
        }
        densityFunction.fillArray(output, provider);
    }

    /* Binds each returned climate sampler to the compiled chunk sampler program. */

    @Inject(
            method = "cachedClimateSampler",
            at = @At("RETURN"))
    private void ga2$bindSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget,
                                 CallbackInfoReturnable<Climate.Sampler> cir) {
        // The memo is dropped after the first climate sampler, so any later sampler on this chunk
        // is mapped without it.
        ga2$mapMemo = null;
        // ga2$randomState is set only at the constructor's TAIL, so a sampler built before that
        // point is not bound.
        if (!DfcHooks.enabled() || !DfcConfig.pointPrograms() || ga2$randomState == null) return;
        ProgramSet matched = ((Ga2RandomState) ga2$randomState).ga2$programs();
        if (matched == null || matched.chunkSampler() == null) return;
        try {
            BoundSampler bound = BoundSampler.bind(cir.getReturnValue(), matched.chunkSampler(), ga2$randomState.router());
            BoundSampler[] samplers = ga2$samplers;
            if (samplers == null) {
                ga2$samplers = new BoundSampler[]{bound};
            } else {
                // Each further sampler is appended by copying the array, so the array grows by one
                // element per call.
                samplers = Arrays.copyOf(samplers, samplers.length + 1);
                samplers[samplers.length - 1] = bound;
                ga2$samplers = samplers;
            }
        } catch (RuntimeException bindFailure) {
            if (DfcConfig.failOnCodegenError()) throw bindFailure;
            if (BIND_FAILURES.getAndIncrement() < 3) {
                Compiler.LOGGER.error("climate sampler bind failed -> vanilla biome sampling for chunk", bindFailure);
            }
        }
    }

    @Override public void ga2$setSliceY(int slice0BlockY, int arrayIndex) {
        // Starting a new Y slice resets inCellY to 0 and bumps the counter so position-keyed
        // caches are invalidated.
        this.cellStartBlockY = slice0BlockY;
        this.interpolationCounter++;
        this.inCellY = 0;
        this.arrayIndex = arrayIndex;
    }

    /**
     * The interpolation counter is left unchanged here; callers advance it separately with
     * ga2$advanceInterpolationCounter.
     */
    @Override public void ga2$setCell(int inCellX, int inCellY, int inCellZ, int arrayIndex) {
        this.inCellX = inCellX;
        this.inCellY = inCellY;
        this.inCellZ = inCellZ;
        this.arrayIndex = arrayIndex;
    }

    @Override public void ga2$advanceInterpolationCounter(long by) { this.interpolationCounter += by; }

    @Override public double ga2$dz() { return ga2$dz; }

    @Unique private double ga2$dz;

    @Override public int ga2$cellClass() { return ga2$cellClass; }

    @Override public void ga2$setCellClass(int cellClass) { ga2$cellClass = cellClass; }

    @Override public void ga2$fillCurrentCell() {
        ChunkBinding b = ga2$binding;
        if (b != null) b.fillCurrentCell();
        // The cell class is reset to 0 after every fill, even when no binding exists.
        ga2$cellClass = 0;
    }

    @Unique private int ga2$cellClass;

    @Unique private DensityFunction ga2$veinToggle;

    @Override public DensityFunction ga2$veinToggle() {
        return ga2$veinToggle;
    }

    @Override public ChunkBinding ga2$binding() { return ga2$binding; }

    @Override public SurfaceLevels ga2$levelProgram() { return ga2$levelProgram; }
}
