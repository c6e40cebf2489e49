/*
 * At the end of each RandomState constructor, compiles the noise router and climate sampler into a
 * ProgramSet and, if a global sampler results, binds a shared sampler. It then picks and registers
 * an aquifer mode for this state's aquifer random and registers the state with SurfaceLevelCache.
 * The mode comes from order-dependence checks on the compiled router roots. CLASSIFY is used if
 * the status fields pass, either directly or once cell-centre caches are taken into account.
 * COLUMNS is used if only the point fields pass, and SEARCH otherwise. The ProgramSet is exposed
 * through Ga2RandomState.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.aquifer.AquiferFastPath;
import dev.milemex.generatoraccelerator2.aquifer.SurfaceLevelCache;
import dev.milemex.generatoraccelerator2.dfc.analysis.StateDependence;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.Compiler;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RandomState.class)
public abstract class RandomStateMixin implements Ga2RandomState {
    @Shadow
    @Final
    private NoiseRouter router;
    @Shadow
    @Final
    private Climate.Sampler sampler;
    @Shadow
    @Final
    private PositionalRandomFactory aquiferRandom;

    /**
     * Compiled programs for this random state; may be null.
     */
    @Unique
    private ProgramSet ga2$programs;

    /**
     * Shared sampler bound from the vanilla {@link Climate.Sampler} and the compiled global sampler.
     */
    @Unique
    private BoundSampler ga2$sharedSampler;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$compile(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed, CallbackInfo ci) {
        // Compile may yield null; then roots is null, mode falls to SEARCH with no caches, logging
        // is skipped and the surface-level cache is registered with false.
        ga2$programs = Compiler.compile(this.router, this.sampler);
        if (ga2$programs != null && ga2$programs.globalSampler() != null) {
            // Left null when there is no program set or no global sampler.
            ga2$sharedSampler = BoundSampler.bindShared(this.sampler, ga2$programs.globalSampler());
        }
        // pick how aquifer neighbourhoods are handled, based on the order dependence of the router roots
        Map<String, Node> roots = ga2$programs != null ? ga2$programs.routerRoots() : null;
        String[] statusFields = roots != null ? AquiferFastPath.statusFields(roots) : null;
        // First attempt: status fields checked with nothing extra supplied.
        boolean classifySafe = roots != null && StateDependence.orderIndependent(roots, statusFields);
        // Cell-centre caches are looked up only after the first check fails; an empty map is then
        // treated the same as none.
        Map<Node, DensityFunction> cellCaches = !classifySafe && roots != null ? StateDependence.cellCentreCaches(roots) : null;
        if (cellCaches != null && cellCaches.isEmpty()) {
            cellCaches = null;
        }
        Set<Node> checked = cellCaches != null ? cellCaches.keySet() : Set.of();
        if (!classifySafe && cellCaches != null) {
            // Second attempt at the status check, this time passing the cache nodes; success still
            // yields CLASSIFY.
            classifySafe = StateDependence.orderIndependent(roots, checked, statusFields);
        }
        // Evaluated only when classification failed, testing AquiferFastPath.POINT_FIELDS instead
        // of the status fields.
        boolean columnsSafe = !classifySafe && roots != null && StateDependence.orderIndependent(roots, checked, AquiferFastPath.POINT_FIELDS);
        // 1 = searched per block, 2 = classified ahead, 3 = classified after surface levels
        int mode = classifySafe ? AquiferFastPath.CLASSIFY : columnsSafe ? AquiferFastPath.COLUMNS : AquiferFastPath.SEARCH;
        // Example: a first-try CLASSIFY leaves cellCaches null so perChunk is false; a CLASSIFY
        // reached on the retry has caches, so perChunk is true and the cache functions go to
        // registerMode.
        boolean perChunk = mode != AquiferFastPath.SEARCH && cellCaches != null;
        AquiferFastPath.registerMode(
                this.aquiferRandom,
                mode,
                perChunk ? cellCaches.values().toArray(new DensityFunction[0]) : null
        );
        // Skips logging only for a first-try CLASSIFY; every other outcome with compiled roots is
        // reported.
        if (roots != null && (mode != AquiferFastPath.CLASSIFY || perChunk)) {
            String mainPlan;
            if (mode == AquiferFastPath.SEARCH) {
                mainPlan = "neighbourhoods searched per block (order dep: {})";
            } else if (perChunk) {
                mainPlan = "neighbourhoods classified " + (mode == AquiferFastPath.COLUMNS ? "after surface levels" : "ahead") + ", per-chunk column-sharing check (order dep: {})";
            } else {
                mainPlan = "neighbourhoods classified after surface levels (order dep: {})";
            }
            Ga2Log.get("Aquifer").info(mainPlan, StateDependence.orderDependence(roots, statusFields));
        }
        // Every state is registered; the && stops chunkIndependent from being called when there is
        // no program set.
        SurfaceLevelCache.register((RandomState) (Object) this, ga2$programs != null && StateDependence.chunkIndependent(roots, SurfaceLevels.fields(roots)));
    }

    @Override
    public ProgramSet ga2$programs() {
        // May be null when compilation produced no program set.
        return ga2$programs;
    }
}
