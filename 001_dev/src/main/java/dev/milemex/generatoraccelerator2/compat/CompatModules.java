/*
 * Sets up compat code for other mods at startup, one guarded block per mod id checked with
 * Compat.isLoaded. A loaded mod either runs its own register methods or gets entries through
 * CompatAdapters.register. Each entry is a key, the mixin class name it covers, and a boolean
 * condition. Keys built with FeatureTargets.compatKey take the "features.<hook>" form, the same
 * key FeatureTargets.allowed passes to CompatAdapters.ready. BiomeAnswers.knownSource receives
 * predicates that mark wrapped biome sources as readable. The class keeps no state of its own.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;
import dev.milemex.generatoraccelerator2.compat.alexscaves.AlexsCavesChunks;
import dev.milemex.generatoraccelerator2.compat.alexscaves.AlexsCavesRules;
import dev.milemex.generatoraccelerator2.compat.atmospheric.AtmosphericFeatures;
import dev.milemex.generatoraccelerator2.compat.betterchunkloading.BetterChunkLoadingMixins;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithParameters;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithSurface;
import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneRules;
import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneSurface;
import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneTerrain;
import dev.milemex.generatoraccelerator2.compat.blockswap.BlockSwapLoads;
import dev.milemex.generatoraccelerator2.compat.blockswap.BlockSwapSections;
import dev.milemex.generatoraccelerator2.compat.blueprint.BlueprintBiomes;
import dev.milemex.generatoraccelerator2.compat.blueprint.BlueprintClimate;
import dev.milemex.generatoraccelerator2.compat.c2me.C2MEMixins;
import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyRequests;
import dev.milemex.generatoraccelerator2.compat.citadel.CitadelRules;
import dev.milemex.generatoraccelerator2.compat.cobblemon.CobblemonFeatures;
import dev.milemex.generatoraccelerator2.compat.confluence.ConfluenceFeatures;
import dev.milemex.generatoraccelerator2.compat.create.CreateMixins;
import dev.milemex.generatoraccelerator2.compat.diggerhelmet.DiggerHelmetLight;
import dev.milemex.generatoraccelerator2.compat.eclipticseasons.EclipticSeasonsSurface;
import dev.milemex.generatoraccelerator2.compat.environmental.EnvironmentalSurface;
import dev.milemex.generatoraccelerator2.compat.eternalstarlight.EternalStarlightFeatures;
import dev.milemex.generatoraccelerator2.compat.fabricapi.FabricApiMixins;
import dev.milemex.generatoraccelerator2.compat.ftbevolutioncompanion.FtbEvolutionCompanionMixins;
import dev.milemex.generatoraccelerator2.compat.formations.FormationsMixins;
import dev.milemex.generatoraccelerator2.compat.gtceu.GtceuVeins;
import dev.milemex.generatoraccelerator2.compat.hybridaquatic.HybridAquaticMixins;
import dev.milemex.generatoraccelerator2.compat.lithium.LithiumMixins;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedDensity;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedFunctions;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedProcessors;
import dev.milemex.generatoraccelerator2.compat.magnumtorch.MagnumTorchPoi;
import dev.milemex.generatoraccelerator2.compat.malisisswitches.MalisisTemplates;
import dev.milemex.generatoraccelerator2.compat.moogs.MoogsProcessors;
import dev.milemex.generatoraccelerator2.compat.naturespirit.NaturesSpiritSurface;
import dev.milemex.generatoraccelerator2.compat.owo.OwoOres;
import dev.milemex.generatoraccelerator2.compat.pastel.PastelGeodes;
import dev.milemex.generatoraccelerator2.compat.railways.RailwaysMixins;
import dev.milemex.generatoraccelerator2.compat.redirected.RedirectedMixins;
import dev.milemex.generatoraccelerator2.compat.regionsunexplored.RegionsUnexploredCarvers;
import dev.milemex.generatoraccelerator2.compat.repurposedstructures.RepurposedStructuresFeatures;
import dev.milemex.generatoraccelerator2.compat.saturn.SaturnMixins;
import dev.milemex.generatoraccelerator2.compat.sodiumextra.SodiumExtraLight;
import dev.milemex.generatoraccelerator2.compat.spawn.SpawnBiomes;
import dev.milemex.generatoraccelerator2.compat.spectrum.SpectrumMixins;
import dev.milemex.generatoraccelerator2.compat.tectonic.TectonicSnow;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderBiomes;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderMixins;
import dev.milemex.generatoraccelerator2.compat.tfc.TfcMixins;
import dev.milemex.generatoraccelerator2.compat.twilightforest.TwilightForestSurface;
import dev.milemex.generatoraccelerator2.compat.vanillabackport.VanillaBackportLoads;
import dev.milemex.generatoraccelerator2.compat.vanillabackport.VanillaBackportRules;
import dev.milemex.generatoraccelerator2.compat.variantsandventures.VariantsAndVenturesFeatures;
import dev.milemex.generatoraccelerator2.compat.winterly.WinterlyFeatures;
import dev.milemex.generatoraccelerator2.compat.witchery.WitcheryProcessors;
import dev.milemex.generatoraccelerator2.compat.xycraft.XyCraftMixins;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.YungsCaveBiomesNoise;
import dev.milemex.generatoraccelerator2.dfc.Compat;

import java.util.List;

/**
 * Registers the compat modules and adapters of every loaded mod.
 */
public final class CompatModules {

    /**
     * Only the static init method is meant to be used.
     */
    private CompatModules() {
    }

    /**
     * Runs the blocks in a fixed order. Some keys collect several mixin names from different
     * blocks or calls, for example "biomes.regionAnswers", "gpu.biomes", "features.climate" and
     * "chunkLoad.presentOffThread".
     */
    public static void init() {
        if (Compat.isLoaded("sodium_extra")) {
            // The condition here is the method reference SodiumExtraLight::register. That method
            // runs only when the condition is evaluated, not during init.
            CompatAdapters.register("light.layers",
                    "me.flashyreese.mods.sodiumextra.mixin.light_updates.MixinLevelLightEngine", SodiumExtraLight::register);
        }

        if (Compat.isLoaded("chunky")) {
            ChunkyRequests.register();
        }

        // The guard uses the Fabric block API module id, not a whole-API id.
        if (Compat.isLoaded("fabric-block-api-v1")) {
            FabricApiMixins.register();
        }

        if (Compat.isLoaded("natures_spirit")) {
            NaturesSpiritSurface.register();
        }

        if (Compat.isLoaded("eclipticseasons")) {
            EclipticSeasonsSurface.register();
        }

        // Biomes We've Gone gets three registrations: surface, rules and terrain.
        if (Compat.isLoaded("biomeswevegone")) {
            BiomesWeveGoneSurface.register();
            BiomesWeveGoneRules.register();
            BiomesWeveGoneTerrain.register();
        }
        if (Compat.isLoaded("vanillabackport")) {
            VanillaBackportRules.register();
            VanillaBackportLoads.register();
        }

        if (Compat.isLoaded("biolith")) {
            BiolithSurface.register();
            BiolithParameters.register();
            // Biolith's MultiNoiseBiomeSource mixin goes under "biomes.regionAnswers". The
            // TerraBlender block records its own mixin under the same key, so with both mods
            // loaded that key holds two mixins.
            CompatAdapters.register("biomes.regionAnswers",
                    "com.terraformersmc.biolith.impl.mixin.MixinMultiNoiseBiomeSource", () -> true);
        }

        if (Compat.isLoaded("tectonic")) {
            TectonicSnow.register();
        }

        if (Compat.isLoaded("regions_unexplored")) {
            RegionsUnexploredCarvers.register();
        }

        if (Compat.isLoaded("repurposed_structures")) {
            RepurposedStructuresFeatures.register();
        }

        // In the knownSource predicate further down, && means LithostitchedGpuBiomes.base is
        // called only for sources that isInjector accepts.
        if (Compat.isLoaded("lithostitched")) {
            LithostitchedDensity.register();
            LithostitchedFunctions.register();
            LithostitchedProcessors.register();
            CompatAdapters.register("structures.fossilProbe",
                    "dev.worldgen.lithostitched.mixin.common.template.NetherFossilStructureMixin", () -> true);
            // "gpu.biomes" also gets TerraBlender entries later in init, and those carry their own
            // condition instead of a constant true.
            CompatAdapters.register("gpu.biomes",
                    "dev.worldgen.lithostitched.mixin.common.compat.terrablender.NoiseBasedChunkGeneratorMixin", () -> true);
            // An injector source is known once its base source can be read.
            BiomeAnswers.knownSource(source -> LithostitchedGpuBiomes.isInjector(source)
                    && LithostitchedGpuBiomes.base(source) != null);
        }

        if (Compat.isLoaded("blueprint")) {
            BlueprintClimate.register();
            // A biome source counts as known when BlueprintBiomes.wrapped returns non-null for it.
            BiomeAnswers.knownSource(source -> BlueprintBiomes.wrapped(source) != null);
        }

        if (Compat.isLoaded("quark")) {
            // FeatureTargets.compatKey("regionCache") yields "features.regionCache". That is the
            // key FeatureTargets.allowed checks readiness under for its REGION hook, so this Quark
            // mixin ties into that hook's gate.
            CompatAdapters.register(FeatureTargets.compatKey("regionCache"),
                    "org.violetmoon.quark.mixin.mixins.WorldGenRegionMixin", () -> true);
        }

        if (Compat.isLoaded("confluence")) {
            ConfluenceFeatures.register();
        }

        if (Compat.isLoaded("eternal_starlight")) {
            EternalStarlightFeatures.register();
        }

        if (Compat.isLoaded("modernfix")) {
            // ModernFix gets four entries across four keys, each with an always-true condition.
            CompatAdapters.register("structures.ringBound",
                    "org.embeddedt.modernfix.common.mixin.perf.cache_strongholds.ChunkGeneratorMixin", () -> true);
            // The same BiomeMixin is registered twice, under "gpu.surface" and under
            // "features.climate", because it overlaps both areas.
            CompatAdapters.register("gpu.surface",
                    "org.embeddedt.modernfix.common.mixin.perf.remove_biome_temperature_cache.BiomeMixin", () -> true);
            CompatAdapters.register(FeatureTargets.compatKey("climate"),
                    "org.embeddedt.modernfix.common.mixin.perf.remove_biome_temperature_cache.BiomeMixin", () -> true);
            // This is the first of two entries under one key for the chunk-deadlock mixin.
            // Together they cover both package locations of that mixin.
            CompatAdapters.register("chunkLoad.presentOffThread",
                    "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ServerChunkCache_CurrentLoadingMixin", () -> true);
            // The same mixin in ModernFix's forge package.
            CompatAdapters.register("chunkLoad.presentOffThread",
                    "org.embeddedt.modernfix.forge.mixin.bugfix.chunk_deadlock.ServerChunkCache_CurrentLoadingMixin", () -> true);
        }

        if (Compat.isLoaded("ftbchunks")) {
            CompatAdapters.register("fluids.postProcess",
                    "dev.ftb.mods.ftbchunks.core.mixin.FlowingFluidMixin", () -> true);
        }

        if (Compat.isLoaded("owo")) {
            OwoOres.register();
        }

        if (Compat.isLoaded("cobblemon")) {
            CobblemonFeatures.register();
        }

        if (Compat.isLoaded("winterly")) {
            WinterlyFeatures.register();
        }

        if (Compat.isLoaded("redirected")) {
            RedirectedMixins.register();
        }

        if (Compat.isLoaded("spawn")) {
            SpawnBiomes.register();
        }

        if (Compat.isLoaded("citadel")) {
            CitadelRules.register();
        }

        // Alex's Caves registers its biome answers in a call separate from its rules.
        if (Compat.isLoaded("alexscaves")) {
            AlexsCavesChunks.register();
            AlexsCavesRules.register();
            AlexsCavesRules.registerBiomeAnswers();
        }

        if (Compat.isLoaded("betterchunkloading")) {
            BetterChunkLoadingMixins.register();
        }

        if (Compat.isLoaded("pastel")) {
            PastelGeodes.register();
        }

        if (Compat.isLoaded("spectrum")) {
            SpectrumMixins.register();
        }
        if (Compat.isLoaded("variantsandventures")) {
            VariantsAndVenturesFeatures.register();
        }
        if (Compat.isLoaded("lithium")) {
            LithiumMixins.register();
        }
        // C2ME's adapters come from C2MEMixins.register instead of entries listed here.
        if (Compat.isLoaded("c2me")) {
            C2MEMixins.register();
        }
        if (Compat.isLoaded("terrablender")) {
            // Only the GPU biome entries are registered, and only while TerraBlender's biomes can be read.
            for (KnownMixins.Entry e : TerraBlenderMixins.ENTRIES) {
                // TerraBlender entries with any other hook are skipped in this loop.
                if (e.hook().equals("gpu.biomes")) {
                    // The condition is a lambda, so TerraBlenderBiomes.available and
                    // TerraBlenderMixins.distanceSearch are evaluated each time it is asked, not
                    // once at init.
                    CompatAdapters.register(e.hook(), e.mixin(),
                            () -> TerraBlenderBiomes.available() && TerraBlenderMixins.distanceSearch());
                }
            }
            // This goes under the same region-answers key as Biolith's entry.
            CompatAdapters.register("biomes.regionAnswers", "terrablender.mixin.MixinMultiNoiseBiomeSource", () -> true);
        }
        if (Compat.isLoaded("ftbevolutioncompanion")) {
            // Every FTB Evolution Companion entry is registered with no per-entry mod check. The
            // outer mod guard alone decides.
            for (KnownMixins.Entry e : FtbEvolutionCompanionMixins.ENTRIES) {
                CompatAdapters.register(e.hook(), e.mixin(), () -> true);
            }
        }
        if (Compat.isLoaded("lootr")) {
            // Lootr's POI types mixin is recorded under "state.poiSkip" with an always-true
            // condition.
            CompatAdapters.register("state.poiSkip", "noobanidus.mods.lootr.common.mixin.poi.MixinPoiTypes", () -> true);
        }

        if (Compat.isLoaded("magnumtorch")) {
            MagnumTorchPoi.register();
        }

        if (Compat.isLoaded("gtceu")) {
            GtceuVeins.register();
        }

        if (Compat.isLoaded("malisisswitchesreborn")) {
            MalisisTemplates.register();
        }

        if (Compat.isLoaded("moogs_structures")) {
            MoogsProcessors.register();
        }

        if (Compat.isLoaded("witchery_forbidden_magic")) {
            WitcheryProcessors.register();
        }

        if (Compat.isLoaded("yungscavebiomes")) {
            FrostedCaves.register();
            YungsCaveBiomesNoise.register();
        }
        if (Compat.isLoaded("xycraft_machines")) {
            // This shares "features.climate" with ModernFix's BiomeMixin. Its condition is
            // XyCraftMixins::codeKnown, so it depends on that check instead of being a constant.
            CompatAdapters.register(FeatureTargets.compatKey("climate"),
                    "tv.soaryn.xycraft.machines.mixins.ShouldFreezeMixin", XyCraftMixins::codeKnown);
        }
        if (Compat.isLoaded("twilightforest")) {
            TwilightForestSurface.register();
        }
        if (Compat.isLoaded("atmospheric")) {
            AtmosphericFeatures.register();
        }
        if (Compat.isLoaded("blockswap")) {
            // Blockswap registers two parts: loads and sections.
            BlockSwapLoads.register();
            BlockSwapSections.register();
        }
        if (Compat.isLoaded("diggerhelmet")) {
            DiggerHelmetLight.register();
        }
        if (Compat.isLoaded("environmental")) {
            EnvironmentalSurface.register();
        }
        if (Compat.isLoaded("saturn")) {
            SaturnMixins.register();
        }
        // Runs on every init with no mod guard here, unlike the blocks above.
        ChunkLoadMixins.register();
        // Known mixins that need no adapter code: each is accepted once its mod is loaded.
        for (List<KnownMixins.Entry> entries : List.of(CreateMixins.ENTRIES, FormationsMixins.ENTRIES,
                HybridAquaticMixins.ENTRIES, RailwaysMixins.ENTRIES, TfcMixins.ENTRIES)) {
            for (KnownMixins.Entry e : entries) {
                // Unlike the FTB loop, each entry is checked against its own modId. An entry in
                // CreateMixins.ENTRIES whose mod is not loaded is skipped, while other entries in
                // the same list can still register.
                if (Compat.isLoaded(e.modId())) {
                    CompatAdapters.register(e.hook(), e.mixin(), () -> true);
                }
            }
        }
    }
}
