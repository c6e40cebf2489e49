/*
 * Decides which of the mod's mixins apply and, once each target class is merged, finds the foreign
 * changes inside the methods each hook relies on. shouldApplyMixin vetoes compiler mixins that
 * clash with another mod and tells LateOverwrites which surviving mixin targets which class.
 * preApply lets Coremods see the class before any mixin merges, and postApply either queues the
 * target for LateInspection or calls inspect at once. inspect looks up the mixin's simple name in
 * CHECKS, resolves the methods to examine, records the foreign changes under each check's key, and
 * installs late overwrites only where nothing foreign touches them. The methods each mixin hooks
 * are read from its class bytes once and cached in HOOKED.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.bettercaves.BetterCavesMixins;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.YungsCaveBiomesMixins;
import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin of the main mixin config. It feeds {@link MixinTargets}, {@link HookTargets} and
 * {@link FeatureTargets} with the foreign mixins (and coremods) found in each merged target of
 * GA2's hooks, so a hook another mod also changes stays off, and installs the
 * {@link LateOverwrites} where no other mod touches the overwritten methods.
 *
 * <p>Targets are inspected when their class is done: through {@link LateInspection} once it is
 * registered (so MixinExtras late injectors are seen), otherwise in {@link #postApply}.
 */
public final class Ga2MixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = Ga2Log.get("Compat");
    /**
     * Package prefix of the mod's own classes. It prefixes DFC_MIXINS and is passed to
     * MergedMethods.foreignCalls and BeardifierChain.inspect as the own package.
     */
    private static final String OWN = "dev.milemex.generatoraccelerator2.";
    /**
     * Only mixins under this package can be vetoed by Compat.conflictFor in shouldApplyMixin.
     */
    private static final String DFC_MIXINS = OWN + "mixin.dfc.";

    /**
     * Chooses how inspect records a check's changes: HOOK and FEATURE by key in HookTargets or
     * FeatureTargets, and the other three through their own MixinTargets recorders.
     */
    private enum Kind { HOOK, FEATURE, AQUIFER, BEARDIFIER, SURFACE_LEVEL }

    /**
     * One hook inspected in a mixin's merged target. With no methods listed, the methods the mixin
     * itself hooks (and its late overwrites) are inspected; for a mixin that hooks none (an
     * {@code *InspectMixin}), every method of the target, as with the single method {@code "*"}.
     * A key ending in {@code .*} takes the target's simple Mojang name in place of the star.
     */
    private record Check(Kind kind, String key, List<String> methods) {}

    /**
     * Builds a HOOK check. When no methods are given the list is empty, so methods() falls back to
     * what the mixin itself hooks.
     */
    private static Check hook(String key, String... methods) { return new Check(Kind.HOOK, key, List.of(methods)); }

    /**
     * Builds a FEATURE check. As with hook, passing "*" as the only method makes methods() take
     * every method of the target.
     */
    private static Check feature(String key, String... methods) { return new Check(Kind.FEATURE, key, List.of(methods)); }

    /**
     * A method key with its full JVM descriptor. It is the only method of the SURFACE_STEP check,
     * and methods() returns that explicit list unchanged.
     */
    private static final String SURFACE_STEP_METHOD = "buildSurface(Lnet/minecraft/server/level/WorldGenRegion;"
            + "Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/levelgen/RandomState;"
            + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V";

    /** Mixin simple name -> the hooks its merged target decides. */
    private static final Map<String, List<Check>> CHECKS = Map.ofEntries(
            // worldgen: aquifer, beardifier, noise fill
            Map.entry("NoiseBasedAquiferMixin", List.of(new Check(Kind.AQUIFER, "aquifer", List.of()))),
            Map.entry("BeardifierMixin", List.of(new Check(Kind.BEARDIFIER, "beardifier", List.of("compute")))),
            Map.entry("NoiseChunkSurfaceMixin", List.of(new Check(Kind.SURFACE_LEVEL, "surfaceLevel",
                    List.of("computePreliminarySurfaceLevel", "preliminarySurfaceLevel")))),
            Map.entry("NoiseFillMixin", List.of(hook(HookTargets.NOISE_FILL))),
            Map.entry("FastFillMixin", List.of(hook(HookTargets.NOISE_FILL),
                    hook(HookTargets.NOISE_FLUID_PICKER, "createFluidPicker"))),
            Map.entry("CacheAllInCellInspectMixin", List.of(hook(HookTargets.NOISE_FILL))),
            Map.entry("NoiseChunkInspectMixin", List.of(hook(HookTargets.NOISE_FILL_STATE, "getInterpolatedState"),
                    hook(HookTargets.NOISE_FILL_STEPS, "initializeForFirstCellX", "advanceCellX", "selectCellYZ",
                            "updateForY", "updateForX", "updateForZ", "swapSlices", "stopInterpolation"))),
            Map.entry("MaterialRuleListMixin", List.of(hook(HookTargets.NOISE_MATERIAL_RULES))),
            Map.entry("OreVeinifierInspectMixin", List.of(hook(HookTargets.NOISE_VEIN_RULE))),
            Map.entry("LevelChunkSectionInspectMixin", List.of(hook(HookTargets.NOISE_SECTION_WRITES, "setBlockState"))),
            Map.entry("GpuGeneratorMixin", List.of(hook(HookTargets.GPU_NOISE, "fillFromNoise", "doFill"),
                    hook(HookTargets.GPU_TERRAIN, "fillFromNoise"), hook(HookTargets.GPU_BIOMES, "createBiomes", "doCreateBiomes"))),
            Map.entry("GpuSurfaceMixin", List.of(hook(HookTargets.GPU_SURFACE))),
            Map.entry("GpuClimateSamplerInspectMixin", List.of(hook(HookTargets.GPU_CLIMATE_POINTS))),
            Map.entry("BiomeSourceLookupMixin", List.of(hook(HookTargets.GPU_BIOMES))),
            // biomes and surface
            Map.entry("ClimateParameterListMixin", List.of(hook(HookTargets.BIOME_CLIMATE_SEARCH))),
            Map.entry("ClimateRTreeWalkMixin", List.of(hook(HookTargets.BIOME_CLIMATE_SEARCH))),
            Map.entry("GpuBiomeSourceInspectMixin", List.of(hook(HookTargets.BIOME_PARAMETERS, "parameters"))),
            Map.entry("WorldGenRegionBiomesMixin", List.of(hook(HookTargets.BIOME_ANSWERS))),
            Map.entry("SurfaceSystemMixin", List.of(hook(HookTargets.SURFACE_BUILD),
                    hook(HookTargets.SURFACE_TOP_MATERIAL, "topMaterial"))),
            Map.entry("BiomeManagerMixin", List.of(hook(HookTargets.SURFACE_BIOME_ZOOM))),
            Map.entry("SurfaceCopiesMixin", List.of(hook(HookTargets.SURFACE_STEP_BODY),
                    hook(HookTargets.SURFACE_STEP, SURFACE_STEP_METHOD))),
            Map.entry("ChunkStatusTasksMixin", List.of(hook(HookTargets.SURFACE_ENTRY, "generateSurface"),
                    hook(HookTargets.CARVER_STEP, "generateCarvers"))),
            Map.entry("NoiseBasedChunkGeneratorMixin", List.of(hook(HookTargets.CARVER_ENTRY))),
            Map.entry("CarverClassesInspectMixin", List.of(hook(HookTargets.CARVER_REPLAY),
                    hook(HookTargets.CARVER_TOP_MATERIAL, "carveBlock"))),
            // structures
            Map.entry("StructureTemplatePlaceMixin", List.of(hook(HookTargets.STRUCTURE_TEMPLATE_CLIP),
                    hook(HookTargets.STRUCTURE_TEMPLATE_CAPPED))),
            Map.entry("StructureTemplatePlaceForgeMixin", List.of(hook(HookTargets.STRUCTURE_TEMPLATE_CLIP),
                    hook(HookTargets.STRUCTURE_TEMPLATE_CAPPED))),
            Map.entry("StructureTemplatePlaceNeoMixin", List.of(hook(HookTargets.STRUCTURE_TEMPLATE_CLIP),
                    hook(HookTargets.STRUCTURE_TEMPLATE_CAPPED))),
            Map.entry("StructureTemplateLoadsMixin", List.of(hook(HookTargets.STRUCTURE_TEMPLATE_LOADS))),
            Map.entry("StructureTemplateJigsawsMixin", List.of(hook(HookTargets.STRUCTURE_JIGSAW_LISTS, "getJigsaws"))),
            Map.entry("RingSearchesMixin", List.of(hook(HookTargets.STRUCTURE_RING_BOUND))),
            Map.entry("ConcentricRingsStructurePlacementMixin", List.of(hook(HookTargets.STRUCTURE_RING_BOUND))),
            Map.entry("NetherFossilStructureMixin", List.of(hook(HookTargets.STRUCTURE_FOSSIL_PROBE))),
            Map.entry("NoiseHeightProbeMixin", List.of(hook(HookTargets.STRUCTURE_HEIGHT_PROBE))),
            // block states, tags, palettes, POI
            Map.entry("SectionWriteMixin", List.of(hook(HookTargets.SECTION_WRITE),
                    hook(HookTargets.SECTION_WRITE_UNLOCKED))),
            Map.entry("PaletteCopyMixin", List.of(hook(HookTargets.PALETTE_COPY))),
            Map.entry("HashMapPaletteMixin", List.of(hook(HookTargets.PALETTE))),
            Map.entry("LinearPaletteMixin", List.of(hook(HookTargets.PALETTE))),
            Map.entry("FluidStateEmptyMixin", List.of(hook(HookTargets.FLUID_EMPTY))),
            Map.entry("ChunkHeightsMixin", List.of(hook(HookTargets.CHUNK_HEIGHTS))),
            Map.entry("FullBlockShapeMixin", List.of(hook(HookTargets.FULL_BLOCK_SHAPE))),
            Map.entry("HolderTagsMixin", List.of(hook(HookTargets.TAG_BITS, "is"))),
            Map.entry("DirectSetMixin", List.of(hook(HookTargets.DIRECT_SETS))),
            Map.entry("PoiInspectMixin", List.of(hook(HookTargets.STATE_POI_SKIP, "onBlockStateChange", "forState", "hasPoi"))),
            Map.entry("PostProcessFluidMixin", List.of(hook(HookTargets.FLUID_POST_PROCESS))),
            Map.entry("FluidTickInspectMixin", List.of(hook(HookTargets.FLUID_POST_PROCESS))),
            // storage and chunk loading
            Map.entry("PalettedContainerPackMixin", List.of(hook(HookTargets.STORAGE_PACK))),
            Map.entry("PaletteCodecInspectMixin", List.of(hook(HookTargets.STORAGE_FAST_PALETTES))),
            Map.entry("RegionFileSyncMixin", List.of(hook(HookTargets.STORAGE_REGION_SYNC))),
            Map.entry("RegionFileStorageMixin", List.of(hook(HookTargets.STORAGE_REGION_WRITE))),
            Map.entry("IOWorkerMixin", List.of(hook(HookTargets.STORAGE_OLD_CHUNK_SCAN, "createOldDataForRegion"),
                    hook(HookTargets.STORAGE_PARALLEL_READ, "loadAsync"))),
            Map.entry("ChunkSerializerMixin", List.of(hook(HookTargets.STORAGE_PRECOMPRESS), hook("storage.savePrep"))),
            Map.entry("ChunkSerializerCodecInspectMixin", List.of(hook(HookTargets.STORAGE_SECTION_CODEC))),
            Map.entry("ChunkSerializerReadMixin", List.of(hook("storage.loadPrep"), hook("storage.loadPrepUnchanged"),
                    hook("storage.postProcessing"))),
            Map.entry("ChunkSerializerTicksMixin", List.of(hook("storage.savePrepTicks"))),
            Map.entry("HeightmapPrimeInspectMixin", List.of(hook("storage.primeHeightmaps"))),
            Map.entry("ChunkPacketDataMixin", List.of(hook(HookTargets.CHUNK_PACKET_PREP))),
            Map.entry("EntityLoadBudgetMixin", List.of(hook(HookTargets.CHUNK_ENTITY_BUDGET))),
            Map.entry("ServerChunkCachePresentMixin", List.of(hook(HookTargets.CHUNK_PRESENT_OFF_THREAD))),
            Map.entry("SectionStoragePoiMixin", List.of(hook("chunkLoad.poiPrefetch"))),
            // light and join
            Map.entry("LightEngineMixin", List.of(hook(HookTargets.LIGHT_ENGINE))),
            Map.entry("ChunkAccessLightMixin", List.of(hook(HookTargets.LIGHT_SOURCES))),
            Map.entry("LightEngineParallelMixin", List.of(hook(HookTargets.LIGHT_PARALLEL))),
            Map.entry("BlockLightEngineInspectMixin", List.of(hook(HookTargets.LIGHT_PARALLEL))),
            Map.entry("SkyLightEngineInspectMixin", List.of(hook(HookTargets.LIGHT_PARALLEL))),
            Map.entry("LayerLightSectionStorageMixin", List.of(hook(HookTargets.LIGHT_PUBLISH))),
            Map.entry("BlockLayerMapCopyMixin", List.of(hook(HookTargets.LIGHT_PUBLISH))),
            Map.entry("SkyLayerMapCopyMixin", List.of(hook(HookTargets.LIGHT_PUBLISH))),
            Map.entry("ThreadedLightTasksMixin", List.of(hook(HookTargets.LIGHT_TASKS))),
            Map.entry("ThreadedLightLayersMixin", List.of(hook(HookTargets.LIGHT_LAYERS))),
            Map.entry("MinecraftServerJoinMixin", List.of(hook(HookTargets.JOIN_SPAWN_WAIT))),
            Map.entry("PrepareSpawnJoinMixin", List.of(hook(HookTargets.JOIN_SPAWN_WAIT))),
            // features
            Map.entry("WorldGenRegionHeightsMixin", List.of(hook(HookTargets.REGION_HEIGHTS))),
            Map.entry("RandomPatchRepeatsMixin", List.of(hook("features.patchRepeats"))),
            Map.entry("WorldGenRegionMixin", List.of(feature(FeatureTargets.REGION, "*"))),
            Map.entry("WorldGenRegionReadsMixin", List.of(feature(FeatureTargets.REGION_READS))),
            Map.entry("WorldGenRegionReadsStrictInspectMixin", List.of(feature(FeatureTargets.REGION_READS_UNCHANGED))),
            Map.entry("PlacedFeatureMixin", List.of(feature(FeatureTargets.PLACEMENT))),
            Map.entry("DecorationStepSetMixin", List.of(feature(FeatureTargets.DECORATION), feature("decorationSteps"))),
            Map.entry("FeatureMixin", List.of(feature("featureEntry"))),
            Map.entry("FeatureHelpersInspectMixin", List.of(feature(FeatureTargets.FEATURE_HELPERS))),
            Map.entry("PlacementFilterInvoker", List.of(feature(FeatureTargets.PLACEMENT_FILTERS, "getPositions", "shouldPlace"))),
            Map.entry("RepeatingPlacementInvoker", List.of(feature(FeatureTargets.PLACEMENT_REPEATS, "getPositions", "count"))),
            Map.entry("CountOnEveryLayerInspectMixin", List.of(feature(FeatureTargets.PLACEMENT_LAYERS))),
            Map.entry("PlacementModifiersInspectMixin", List.of(feature("placement.*"))),
            Map.entry("BlockPredicatesInspectMixin", List.of(feature("blockPredicate.*"))),
            Map.entry("BlockStateIsInspectMixin", List.of(feature("blockPredicate.stateIs", "is", "contains"))),
            Map.entry("BlockPredicateFilterPredicateMixin", List.of(feature(FeatureTargets.PREDICATE_CALLS))),
            Map.entry("EnvironmentScanPredicateMixin", List.of(feature(FeatureTargets.PREDICATE_CALLS))),
            Map.entry("ClimateInspectMixin", List.of(feature(FeatureTargets.CLIMATE, "*"))),
            Map.entry("TreeFeatureMixin", List.of(feature("trees", "place", "doPlace"))),
            Map.entry("TreeEdgeInspectMixin", List.of(feature("trees"))),
            Map.entry("TreeLeavesInspectMixin", List.of(feature("treeLeaves"))),
            Map.entry("TreeBeesInspectMixin", List.of(feature("treeBees"))),
            Map.entry("MultifaceDirectionsInspectMixin", List.of(feature("multifaceDirections"))),
            Map.entry("OreFeatureMixin", List.of(feature("ore"))),
            Map.entry("GeodeFeatureMixin", List.of(feature("geode"))),
            Map.entry("DiskFeatureMixin", List.of(feature("disk"))),
            Map.entry("SpringFeatureMixin", List.of(feature("spring"))),
            Map.entry("SnowAndFreezeFeatureMixin", List.of(feature("snowAndFreeze"))),
            Map.entry("SeagrassFeatureMixin", List.of(feature("seagrass"))),
            Map.entry("KelpFeatureMixin", List.of(feature("kelp"))),
            Map.entry("MultifaceGrowthFeatureMixin", List.of(feature("multiface"))),
            Map.entry("MonsterRoomFeatureMixin", List.of(feature("monsterRoom"))),
            Map.entry("SimpleBlockFeatureMixin", List.of(feature("simpleBlock"))),
            Map.entry("SculkPatchFeatureMixin", List.of(feature("sculk"))),
            Map.entry("SculkClassesInspectMixin", List.of(feature("sculk"))),
            Map.entry("SculkInterfacesInspectMixin", List.of(feature("sculk"))),
            Map.entry("ReplaceBlobsFeatureMixin", List.of(feature("replaceBlobs"))),
            // compat mixins, queued by CompatMixinPlugin
            Map.entry("ZetaClustersInspectMixin", List.of(hook(HookTargets.ZETA_CLUSTERS))),
            Map.entry("BarnaclesBlockInspectMixin", List.of(hook(HookTargets.SUPPLEMENTARIES_BARNACLES))),
            Map.entry("StoneClustersInspectMixin", List.of(hook(HookTargets.ZETA_CLUSTERS))));

    /** Methods each own mixin hooks, read once from its class bytes. */
    private static final Map<String, List<String>> HOOKED = new ConcurrentHashMap<>();

    @Override
    public void onLoad(String mixinPackage) {
        // Registering at config load lets LateInspection call inspect later. postApply asks
        // LateInspection.registered() to choose between queuing the target and inspecting it
        // inline.
        LateInspection.register(Ga2MixinPlugin::inspect);
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap named in the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Compiler mixins stand down for a mod that patches the same classes; accessors only read.
        if (mixinClassName.startsWith(DFC_MIXINS) && !mixinClassName.endsWith("Accessor")
                && !mixinClassName.endsWith("Invoker")) {
            // Gives the name of a mod that patches the same code, or null when there is none.
            // Accessors and invokers skip this check because they only read.
            String mod = Compat.conflictFor(mixinClassName);
            if (mod != null) {
                // The log names the system property that forces the mixin on despite the conflict.
                LOGGER.info("{} not applied: {} patches the same code (force: -Dgeneratoraccelerator2.dfc.forceCompat=true)",
                        mixinClassName, mod);
                return false;
            }
        }
        // Every applied mixin, not only compiler ones, tells LateOverwrites its target by simple
        // name before any class is merged. inspect later asks for that mixin's overwrites by the
        // same simple name.
        LateOverwrites.target(targetClassName, mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1));
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // otherTargets are the classes that other mixin configs target. MixinTargets keeps them
        // for later decisions.
        MixinTargets.record(otherTargets);
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Before any mixin is merged, so the class still shows only what coremods changed.
        Coremods.inspect(targetClassName, targetClass);
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Once LateInspection is registered, only the names are queued, and the finished class is
        // inspected later, after late injectors have merged. Without it, the class is inspected
        // right after this mixin merges, so mixins merged after it are not seen.
        if (LateInspection.registered()) {
            LateInspection.queue(targetClassName, mixinClassName);
        } else {
            inspect(targetClass, mixinClassName);
        }
    }

    /** Records the hooks of one applied mixin from its merged target, then installs its late overwrites. */
    static void inspect(ClassNode target, String mixinClassName) {
        // CHECKS, HOOKED-free lookups and LateOverwrites all key on the simple name. For example,
        // a.b.mixin.NoiseFillMixin gives NoiseFillMixin.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // These are the methods this mixin overwrites late. They join the inspected methods when a
        // check lists none, and they are the methods swapped in at the end.
        List<String> overwrites = LateOverwrites.methods(simple);
        // A mixin missing from CHECKS records nothing here, yet it still reaches the overwrite
        // install and LateOverwrites.keep below.
        for (Check check : CHECKS.getOrDefault(simple, List.of())) {
            List<String> methods = methods(check, target, mixinClassName, overwrites);
            // Foreign calls in the merged methods, found in REPLACE mode, are combined by
            // Coremods.with with what coremods changed in the same methods. The result is the
            // change list every kind below records.
            List<MergedMethods.Change> changes = Coremods.with(target.name, methods, MergedMethods.foreignCalls(
                    target, methods, List.of(), MergedMethods.Mode.REPLACE, List.of(), OWN));
            // A star key yields one key per target class. For example, placement.* on a target
            // whose Mojang simple name is CountPlacement drops only the star and becomes
            // placement.CountPlacement.
            String key = check.key.endsWith(".*")
                    ? check.key.substring(0, check.key.length() - 1) + simpleName(target.name) : check.key;
            switch (check.kind) {
                // CallbackReplay.take receives the key, the merged target and the changes, and its
                // result is what HookTargets records under the key.
                case HOOK -> HookTargets.recordChanges(key, CallbackReplay.take(key, target, changes));
                case FEATURE -> FeatureTargets.recordChanges(key, CallbackReplay.take(key, target, changes));
                // Aquifer changes are sorted by mixin rather than recorded under a key. See
                // recordAquifer.
                case AQUIFER -> recordAquifer(changes);
                case BEARDIFIER -> {
                    BeardifierChain.Recorded chain = BeardifierChain.inspect(target, OWN);
                    // An understood chain records an empty unknown list. Otherwise the chain's
                    // unknown entries are recorded as they are.
                    MixinTargets.recordBeardifier(chain.understood() ? List.of() : chain.unknown());
                    // Beard culling is recorded separately, from the mixins behind the changes to
                    // the listed compute methods.
                    MixinTargets.recordBeardCulling(MergedMethods.mixins(changes));
                }
                // Only the mixins behind changes to the two surface-level methods are recorded.
                case SURFACE_LEVEL -> MixinTargets.recordSurfaceLevel(MergedMethods.mixins(changes));
            }
        }
        // A vanilla body is only swapped where no other mod changed it.
        if (!overwrites.isEmpty() && Coremods.with(target.name, overwrites, MergedMethods.foreignCalls(target,
                overwrites, List.of(), MergedMethods.Mode.BYPASS, List.of(), OWN)).isEmpty()) {
            // Here the foreign calls are found in BYPASS mode, unlike the REPLACE mode above.
            // Installing needs both the coremod list and the foreign list for the overwritten
            // methods to be empty.
            LateOverwrites.install(target, overwrites);
        }
        // Runs for every inspected mixin, whether or not its overwrites were installed.
        LateOverwrites.keep(target, simple);
    }

    /** Foreign aquifer mixins, less those known to keep the fast path (order kept or liquid regions). */
    private static void recordAquifer(List<MergedMethods.Change> changes) {
        // Groups changed method names by mixin in first-seen order. Each name is cut at '(' so
        // that, for example, noise(DDD)D counts as noise.
        Map<String, List<String>> byMixin = new LinkedHashMap<>();
        for (MergedMethods.Change c : changes) {
            byMixin.computeIfAbsent(c.mixin(), k -> new ArrayList<>()).add(c.method().substring(0, c.method().indexOf('(')));
        }
        List<String> foreign = new ArrayList<>();
        List<String> orderKept = new ArrayList<>();
        List<String> liquidRegions = new ArrayList<>();
        // Each mixin goes into exactly one list, and the order-kept table is tried first. A mixin
        // that matches both known tables is therefore counted as order-kept.
        for (Map.Entry<String, List<String>> e : byMixin.entrySet()) {
            if (KnownMixins.find(YungsCaveBiomesMixins.AQUIFER_ORDER_KEPT, e.getKey(), e.getValue()) != null) {
                orderKept.add(e.getKey());
            } else if (KnownMixins.find(BetterCavesMixins.AQUIFER_LIQUID_REGIONS, e.getKey(), e.getValue()) != null) {
                liquidRegions.add(e.getKey());
            } else {
                foreign.add(e.getKey());
            }
        }
        // All three lists go to MixinTargets together. Mixins left in foreign are those matched by
        // neither known table.
        MixinTargets.recordAquifer(foreign, orderKept, liquidRegions);
    }

    private static List<String> methods(Check check, ClassNode target, String mixinClassName, List<String> overwrites) {
        // An explicit list is used as given unless it is exactly the single "*".
        if (!check.methods.isEmpty() && !check.methods.equals(List.of("*"))) {
            return check.methods;
        }
        List<String> hooked = new ArrayList<>();
        // An empty list takes the mixin's own hooked methods, then appends any late overwrite not
        // already among them.
        if (check.methods.isEmpty()) {
            // Cached per full mixin class name, so each mixin's class bytes are parsed at most
            // once, even when it has several checks.
            hooked.addAll(HOOKED.computeIfAbsent(mixinClassName, Ga2MixinPlugin::hooked));
            overwrites.stream().filter(m -> !hooked.contains(m)).forEach(hooked::add);
        }
        // Reached for "*" directly, or when the mixin hooks nothing and overwrites nothing, as an
        // inspect-only mixin does.
        if (hooked.isEmpty()) {
            // The whole class: every method that is not a mixin's own handler.
            for (MethodNode m : target.methods) {
                // Methods with '$' in their name are skipped as mixin handlers, so only the
                // class's own methods are kept.
                if (m.name.indexOf('$') < 0) {
                    // Keys use Mojang names with descriptor, the form Names.mojangMethodKey
                    // builds, whatever names the runtime class uses.
                    hooked.add(Names.mojangMethodKey(m.name, m.desc));
                }
            }
        }
        // Can still be empty for a target with no methods free of '$'. The caller then passes an
        // empty method list on.
        return hooked;
    }

    /** The target methods named by the mixin's injectors ({@code method = ...}) and its overwrites. */
    private static List<String> hooked(String mixinClassName) {
        List<String> out = new ArrayList<>();
        ClassNode mixin = new ClassNode();
        // Reads the mixin's class file through this plugin's class loader. SKIP_CODE is enough
        // because only method annotations are read.
        try (InputStream in = Ga2MixinPlugin.class.getClassLoader()
                .getResourceAsStream(mixinClassName.replace('.', '/') + ".class")) {
            // A class not found as a resource gives an empty list. methods() treats that as no
            // hooks and, with no overwrites, inspects the whole target.
            if (in == null) {
                return out;
            }
            new ClassReader(in.readAllBytes()).accept(mixin, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            // The same empty result as a missing class, but logged. The empty list is cached, so
            // the class is not read again.
            LOGGER.warn("{}: class bytes unreadable -> its whole target inspected", mixinClassName, e);
            return out;
        }
        for (MethodNode m : mixin.methods) {
            List<AnnotationNode> annotations = new ArrayList<>();
            // Both visible and invisible annotations are gathered, so an injector or @Overwrite is
            // found whichever retention it is stored with.
            if (m.visibleAnnotations != null) annotations.addAll(m.visibleAnnotations);
            if (m.invisibleAnnotations != null) annotations.addAll(m.invisibleAnnotations);
            for (AnnotationNode a : annotations) {
                // An overwrite's own name and descriptor stand for the target method it replaces.
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;")) {
                    out.add(m.name + m.desc);
                }
                // ASM stores annotation values as alternating name and value entries, so i steps
                // by two and the loop needs i + 1 to exist.
                for (int i = 0; a.values != null && i + 1 < a.values.size(); i += 2) {
                    if (!"method".equals(a.values.get(i))) continue;
                    Object value = a.values.get(i + 1);
                    // The method value may be a single string or an array, which ASM gives as a
                    // List. Both are walked the same way.
                    for (Object v : value instanceof List<?> list ? list : List.of(value)) {
                        String name = String.valueOf(v);
                        // "Lowner;name(desc)" keeps name(desc); "*" selectors name no single method.
                        name = name.startsWith("L") && name.indexOf(';') > 0 ? name.substring(name.indexOf(';') + 1) : name;
                        // For example, method = "noise(DDD)D" on two injectors adds noise(DDD)D
                        // once. Selectors that contain a star are dropped.
                        if (!name.contains("*") && !out.contains(name)) out.add(name);
                    }
                }
            }
        }
        // Overwrites come first for each method in class order, then injector targets, with
        // duplicates already removed.
        return out;
    }

    private static String simpleName(String internalName) {
        // Maps the internal name to its Mojang name, then keeps the part after the last slash. For
        // example, net/minecraft/a/CountPlacement gives CountPlacement, and a name without a slash
        // is kept whole.
        String name = Names.mojangClass(internalName);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
