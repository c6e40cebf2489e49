/*
 * Registers a Brigadier command, "steps", with two subcommands that only read counters and tables
 * and send text lines back to whoever ran them. "holders" goes through the chunk map's table of
 * loaded chunk holders and its table of holders waiting to unload, using accessor mixins. It
 * tallies the holders in each table by latest status, by whether a generation task claims them and
 * by whether a save is still pending. "stats" reads counters and settings from the parallel step
 * scheduler, the surface builder, carvers, features, light, storage, the biome and climate
 * searches and several mod compat layers, and sends one line per group. Nothing is kept between
 * runs, so each run shows the counters as they stand at that moment.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.biome.BiomeAnswers;
import dev.milemex.generatoraccelerator2.biome.ClimateSearch;
import dev.milemex.generatoraccelerator2.biome.FlatClimateTree;
import dev.milemex.generatoraccelerator2.biome.FusedLookup;
import dev.milemex.generatoraccelerator2.biome.SearchTies;
import dev.milemex.generatoraccelerator2.carver.CarverPaths;
import dev.milemex.generatoraccelerator2.carver.CarverRunner;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithSearch;
import dev.milemex.generatoraccelerator2.compat.blueprint.BlueprintClimate;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedInjectors;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedRegions;
import dev.milemex.generatoraccelerator2.compat.spelunkery.SpelunkeryCells;
import dev.milemex.generatoraccelerator2.compat.supplementaries.Barnacles;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.compat.zeta.ZetaClusters;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.modded.FeatureCopies;
import dev.milemex.generatoraccelerator2.features.placement.EveryLayer;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;
import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkMapHoldersAccessor;
import dev.milemex.generatoraccelerator2.mixin.scheduling.GenerationChunkHolderAccessor;
import dev.milemex.generatoraccelerator2.state.PoiStates;
import dev.milemex.generatoraccelerator2.storage.FastPack;
import dev.milemex.generatoraccelerator2.storage.Precompress;
import dev.milemex.generatoraccelerator2.storage.RegionScan;
import dev.milemex.generatoraccelerator2.storage.RegionSync;
import dev.milemex.generatoraccelerator2.structure.HeightProbes;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;
import dev.milemex.generatoraccelerator2.surface.NoiseBiomeMemo;
import dev.milemex.generatoraccelerator2.surface.SurfaceBuilder;
import dev.milemex.generatoraccelerator2.surface.SurfaceHooks;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceProgram;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The {@code steps} command with its {@code stats} and {@code holders} subcommands.
 */
public final class StepsCommand {
    /**
     * Holds no state and is never instantiated; every member is static.
     */
    private StepsCommand() {
    }

    /**
     * Only returns the builder, and registering it is left to the caller. Each subcommand passes
     * its return value to Brigadier as the command result: holders gives 0 when the accessor mixin
     * is missing and 1 otherwise, and stats always gives 1.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("steps")
                .then(Commands.literal("stats").executes(ctx -> stats(ctx.getSource())))
                .then(Commands.literal("holders").executes(ctx -> holders(ctx.getSource())));
    }

    /**
     * Makes two passes with the same shape, one over the loaded holders and one over those pending
     * unload. It sends one summary line per table, with the per-status counts printed as a map.
     */
    private static int holders(CommandSourceStack src) {
        // The chunk map is taken from the level of the command source, so the counts cover only
        // the dimension the sender is in.
        ChunkMap cm = src.getLevel().getChunkSource().chunkMap;
        // Without the accessor mixin applied the holder tables cannot be read.
        if (!(cm instanceof ChunkMapHoldersAccessor a)) {
            send(src, "chunk holders not readable: ChunkMapHoldersAccessor not applied");
            return 0;
        }
        // A TreeMap keeps status names in sorted order, so the printed map is stable between runs,
        // for example {full=120, none=3} rather than a hash order.
        Map<String, Integer> status = new TreeMap<>();
        int total = 0, claimed = 0, saving = 0;
        // The three counters are each raised per holder. A holder can count as both claimed and
        // saving, so claimed plus saving can exceed total.
        for (ChunkHolder h : a.ga2$updatingChunkMap().values()) {
            total++;
            ChunkStatus s = h.getLatestStatus();
            // A holder with no latest status is counted under "none". merge starts each name at 1
            // and adds 1 for each further holder with that name.
            status.merge(s == null ? "none" : s.getName(), 1, Integer::sum);
            // A holder counts as claimed while its generation reference count is above zero. This
            // reads the current value, so concurrent tasks may change it during the loop.
            if (((GenerationChunkHolderAccessor) h).ga2$generationRefCount().get() > 0) claimed++;
            // A save sync future that has not yet completed marks the holder as still having a
            // save dependency outstanding.
            if (!h.getSaveSyncFuture().isDone()) saving++;
        }
        // The counters for the pending-unload table are kept apart from the loaded ones, so the
        // two lines can be compared side by side.
        int pending = 0, pendingClaimed = 0, pendingSaving = 0;
        Map<String, Integer> pendingStatus = new TreeMap<>();
        for (ChunkHolder h : a.ga2$pendingUnloads().values()) {
            pending++;
            ChunkStatus s = h.getLatestStatus();
            pendingStatus.merge(s == null ? "none" : s.getName(), 1, Integer::sum);
            if (((GenerationChunkHolderAccessor) h).ga2$generationRefCount().get() > 0) pendingClaimed++;
            if (!h.getSaveSyncFuture().isDone()) pendingSaving++;
        }
        // Produces a line such as "holders loaded: 3 {full=2, none=1}; claimed by generation tasks
        // 1, save dependency pending 0".
        send(src, "holders loaded: " + total + " " + status
                + "; claimed by generation tasks " + claimed + ", save dependency pending " + saving);
        send(src, "holders waiting to unload: " + pending + " " + pendingStatus
                + "; claimed by generation tasks " + pendingClaimed + ", save dependency pending " + pendingSaving);
        return 1;
    }

    /**
     * Sends some lines unconditionally and others only when their counters are above zero, a mod
     * is loaded or a hook is active. This keeps the report short on servers without those mods.
     * The counters are read one by one, so the figures within a single line are not a consistent
     * snapshot.
     */
    private static int stats(CommandSourceStack src) {
        // Deferred starts are a subset of the parallel surface count and are shown inside its
        // parentheses. The config value is printed so that the counts can be read against the
        // current setting.
        send(src, "surface: parallel " + ParallelSteps.SURFACE_ASYNC.sum()
                + " (" + ParallelSteps.SURFACE_DEFERRED.sum() + " started once the GPU's surface was in),"
                + " inline " + ParallelSteps.SURFACE_INLINE.sum()
                + " (config " + SchedulingConfig.parallelSurface() + ")");
        // Shown only when some mixin, GA2's or another mod's, targets the surface step body.
        // allowed() then picks whether to list the handled mixins as "on" or the foreign ones as
        // "off".
        if (!HookTargets.handled("scheduling.surfaceStepBody").isEmpty()
                || !HookTargets.foreign("scheduling.surfaceStepBody").isEmpty()) {
            send(src, "surface step run by GA2 with other mods' code on the pool: "
                    + ParallelSteps.SURFACE_TAKEN.sum() + " ("
                    + (HookTargets.allowed("scheduling.surfaceStepBody")
                            ? "on: " + HookTargets.handledMixins("scheduling.surfaceStepBody")
                            : "off: " + HookTargets.foreign("scheduling.surfaceStepBody")
                                    + " also change the step") + "); their biome lookups "
                    + NoiseBiomeMemo.NoiseBiomeStats.LOOKUPS.sum()
                    + ", biome source asked " + NoiseBiomeMemo.NoiseBiomeStats.ASKED.sum());
        }
        send(src, "carvers: parallel " + ParallelSteps.CARVERS_ASYNC.sum()
                + ", inline " + ParallelSteps.CARVERS_INLINE.sum()
                + " (config " + SchedulingConfig.parallelCarvers() + ")");
        // Starts queued behind ring positions are part of the parallel structure start count, not
        // added to it.
        send(src, "structure starts: parallel " + ParallelSteps.STARTS_ASYNC.sum()
                + " (" + ParallelSteps.STARTS_AFTER_RINGS.sum() + " queued behind the ring positions),"
                + " inline " + ParallelSteps.STARTS_INLINE.sum()
                + " (config " + SchedulingConfig.parallelStructureStarts() + ")");
        // totals() returns two counts: index 0 is the area locks held now and index 1 is the tasks
        // waiting for one. These are live values, unlike the running sums around them.
        int[] locks = AreaLocks.totals();
        send(src, "features: parallel " + ParallelSteps.FEATURES_ASYNC.sum()
                + " (" + ParallelSteps.FEATURES_WAITED.sum() + " waited for a neighbour),"
                + " inline " + ParallelSteps.FEATURES_INLINE.sum()
                + " (config " + SchedulingConfig.parallelFeatures()
                + ", guard radius " + SchedulingConfig.featuresGuardRadius() + ");"
                + " light initializations that waited: " + ParallelSteps.LIGHT_WAITED.sum()
                + "; area locks now: " + locks[0] + " held, " + locks[1] + " waiting");
        // Each of the four timing figures formats itself through describe(), so the units and
        // layout come from those objects.
        send(src, "features' locks: waited for " + ParallelSteps.FEATURES_LOCK_WAIT.describe()
                + "; held while queued on the lane " + ParallelSteps.FEATURES_HOLD_QUEUED.describe()
                + ", while running " + ParallelSteps.FEATURES_HOLD_RUN.describe()
                + "; longest holds: " + ParallelSteps.FEATURES_SLOWEST.describe());
        send(src, "surface builder: GA2 " + SurfaceHooks.CHUNKS_FAST.sum()
                + " (with other mods' rules " + SurfaceHooks.CHUNKS_OPAQUE.sum()
                + ", with their column code " + SurfaceHooks.CHUNKS_HOOKED.sum() + "),"
                + " vanilla " + SurfaceHooks.CHUNKS_VANILLA.sum()
                + "; deep columns " + SurfaceHooks.COLUMNS_DEEP.sum()
                + ", bulk sections " + SurfaceHooks.SECTIONS_BULK.sum());
        // The Frosted Caves line is sent only while that compat is active, so servers without it
        // do not see zero counts.
        if (FrostedCaves.active()) {
            send(src, "YUNG's Frosted Caves water by GA2: aquifers with every cell's biome sure "
                    + FrostedCaves.SURE.sum() + ", in vanilla's order "
                    + FrostedCaves.UNSURE.sum()
                    + ", without the step " + FrostedCaves.NO_REGISTRY.sum());
        }
        send(src, "modded features on per-thread copies: " + FeatureCopies.MADE.sum() + " copies made");
        send(src, "carver runner: GA2 " + CarverRunner.CHUNKS_FAST.sum()
                + ", vanilla " + CarverRunner.CHUNKS_VANILLA.sum()
                + "; starts replayed " + CarverRunner.CARVES_REPLAYED.sum()
                + ", other carvers " + CarverRunner.CARVES_FOREIGN.sum()
                + "; paths simulated " + CarverPaths.SIMULATED.sum()
                + ", reused " + CarverPaths.HITS.sum()
                + "; top materials from rules built once per chunk " + CarverRunner.topReused()
                + ", built per call (vanilla's) " + CarverRunner.topVanilla());
        // The skipped-POI count exists only when detailed feature stats are on. Otherwise the line
        // names the system property that turns them on. The "off" suffix is added when HookTargets
        // disallows the state.poiSkip hook.
        send(src, "POI bookkeeping left out for writes between states without a POI type: "
                + (FeatureStats.DETAILED
                ? "" + PoiStates.SKIPPED.sum()
                : "counted with -Dgeneratoraccelerator2.features.stats=true")
                + (HookTargets.allowed("state.poiSkip") ? "" : " (off: another mod changes it)"));
        // Checked first so SpelunkeryCells, which looks for Spelunkery's noise class, is not
        // loaded without Spelunkery.
        if (dev.milemex.generatoraccelerator2.dfc.Compat.isLoaded("spelunkery") && SpelunkeryCells.searched() > 0) {
            send(src, "Spelunkery stripes' cellular noise: points searched "
                    + SpelunkeryCells.searched()
                    + ", answers taken from the other noise's search "
                    + SpelunkeryCells.shared());
        }
        // Zeta, Supplementaries and the later optional groups each print only after their main
        // counter has moved past zero.
        if (ZetaClusters.PARTS.sum() > 0) {
            send(src, "Zeta cluster parts walked by GA2 " + ZetaClusters.PARTS.sum()
                    + " (cluster out of reach of the chunk "
                    + ZetaClusters.OUT_OF_REACH.sum()
                    + "), blocks asked whether a stone may go there "
                    + ZetaClusters.ASKED.sum());
        }
        if (Barnacles.PLACEMENTS.sum() > 0) {
            send(src, "Supplementaries' barnacles searched once per direction: "
                    + Barnacles.PLACEMENTS.sum() + " placements, rounds left out "
                    + Barnacles.ROUNDS_SKIPPED.sum());
        }
        send(src, "structure references: parallel " + ParallelSteps.REFERENCES_ASYNC.sum()
                + ", inline " + ParallelSteps.REFERENCES_INLINE.sum()
                + "; light initializations on the pool " + ParallelSteps.LIGHT_INIT_ASYNC.sum());
        send(src, "light: fast engine " + (FastLight.on ? "on" : "off")
                + "; saving: sections packed " + FastPack.PACKED.sum()
                + ", chunks compressed on the pool " + Precompress.USED.sum()
                + ", by the IO thread " + Precompress.INLINE.sum()
                + " (pool tasks taken back " + Precompress.SKIPPED.sum()
                + ", waited for " + Precompress.WAITED.sum() + "), region old-chunk scans "
                + RegionScan.SCANS.sum());
        send(src, RegionSync.stats());
        send(src, TemplatePlacement.stats());
        // The verified and differing counts are appended only when some target points were
        // verified, so the clause does not show when verification never ran.
        long blueprintAliased = BlueprintClimate.ALIASED.sum();
        if (blueprintAliased > 0) {
            long verified = BlueprintClimate.VERIFIED.sum();
            send(src, "Blueprint's slice samplers served by the compiled climate program: "
                    + blueprintAliased
                    + (verified > 0 ? "; target points verified " + verified
                            + ", differing " + BlueprintClimate.DIFFERING.sum() : ""));
        }
        // Remembered answers are a subset of the probes asked. Surface levels by the compiled walk
        // are reported on the same line because they belong to the same height queries.
        long probes = HeightProbes.ASKED.sum();
        if (probes > 0) {
            send(src, "structure height probes: " + probes
                    + " asked, " + HeightProbes.REMEMBERED.sum() + " answered from earlier probes of the same column"
                    + "; surface levels by the compiled walk " + SurfaceLevels.COLUMNS.sum());
        }
        // The reuse count is derived rather than stored. With 1000 asked and 250 looked up, the
        // line shows 750 answered from earlier answers. The tie reasons are read from
        // SearchTies.REASONS at fixed index constants.
        long biomesAsked = BiomeAnswers.ASKED.sum();
        if (biomesAsked > 0) {
            send(src, "biomes asked outside a region's chunks: " + biomesAsked
                    + ", answered from earlier answers " + (biomesAsked - BiomeAnswers.LOOKED_UP.sum())
                    + ", not kept " + BiomeAnswers.UNSURE.sum()
                    + " (searches with another leaf as near: GA2's " + SearchTies.REASONS[SearchTies.TIE].sum()
                    + ", Biolith's first answer " + SearchTies.REASONS[SearchTies.BIOLITH_FIRST].sum()
                    + ", Biolith's second " + SearchTies.REASONS[SearchTies.BIOLITH_SECOND].sum()
                    + "; searches GA2 does not see " + SearchTies.REASONS[SearchTies.UNSEEN].sum() + ")");
        }
        long regionReads = RegionReads.REGIONS.sum();
        long layerFills = EveryLayer.CALLS.sum();
        // Region reads and layer placements share one line, shown when their sum is above zero.
        // Each verification clause appears only when its own verified count is above zero.
        if (regionReads + layerFills > 0) {
            long verifiedReads = RegionReads.VERIFIED.sum();
            long verifiedLayers = EveryLayer.VERIFIED.sum();
            send(src, "regions reading in place: " + regionReads
                    + "; layer placements transcribed: " + layerFills
                    + " (columns continued: " + EveryLayer.CONTINUED.sum() + ")"
                    + (verifiedReads > 0 ? "; reads verified " + verifiedReads
                            + ", differing " + RegionReads.DIFFERING.sum() : "")
                    + (verifiedLayers > 0 ? "; layer scans verified " + verifiedLayers
                            + ", differing " + EveryLayer.DIFFERING.sum() : ""));
        }
        // Shared counts how often a biome reused a program already built for the same folded
        // rules. Picks counts how often a compiled program was chosen.
        long biomePrograms = SurfaceProgram.BIOME_PROGRAMS.sum();
        if (biomePrograms > 0) {
            send(src, "surface rules compiled per biome: " + biomePrograms
                    + " programs (shared by biomes with the same folded rules "
                    + SurfaceProgram.BIOME_PROGRAMS_SHARED.sum() + " times), picked "
                    + SurfaceProgram.BIOME_PICKS.sum()
                    + " times; rules asked as a new sequence of known rules "
                    + SurfaceBuilder.SHAPE_HITS.sum() + " times");
        }
        // This group is shown if grouped answers exist or if verification ran, even when no
        // grouped answers were given.
        long groupedLookups = FlatClimateTree.GROUP_ANSWERED.sum();
        if (groupedLookups > 0 || ClimateSearch.VERIFIED.get() > 0) {
            long fills = FlatClimateTree.GROUP_FILLS.sum();
            // Locale.ROOT fixes the %,d grouping to commas whatever the server locale, for example
            // 1234567 prints as 1,234,567. Nodes per fill is FILL_NODES over fills, so 4500 nodes
            // over 300 fills prints 15.0. When there are no fills it prints 0.0, which avoids
            // dividing by zero.
            send(src, String.format(Locale.ROOT,
                    "climate searches answered per quart column: %,d"
                    + " (walked for shared distances %,d, trees without groups %,d, out of range %,d;"
                    + " columns filled %,d, %.1f nodes each; turned off for a while %,d times)",
                    groupedLookups, FlatClimateTree.GROUP_WALKED.sum(),
                    FlatClimateTree.WALK_NO_GROUPS.sum(),
                    FlatClimateTree.WALK_OUT_OF_RANGE.sum(), fills,
                    fills == 0 ? 0.0 : (double) FlatClimateTree.FILL_NODES.sum() / fills,
                    FlatClimateTree.COLUMNS_OFF.sum())
                    + (ClimateSearch.VERIFIED.get() > 0
                            ? "; verified against the walk " + ClimateSearch.VERIFIED.get()
                                    + ", differing " + ClimateSearch.DIFFERING.get() : ""));
        }
        if (FusedLookup.VERIFIED.get() > 0) {
            send(src, "verify fused biome lookups: " + FusedLookup.VERIFIED.get()
                    + " compared with the sample and search, differing " + FusedLookup.DIFFERING.get());
        }
        // The climate trees are sorted by fills, largest first, and at most eight are printed. The
        // loop stops at the first tree with no fills, since every tree after it in the sorted
        // order also has none.
        List<FlatClimateTree> trees = FlatClimateTree.all();
        trees.sort(Comparator.<FlatClimateTree>comparingInt(t -> t.statFills).reversed());
        for (int i = 0; i < Math.min(8, trees.size()) && trees.get(i).statFills > 0; i++) {
            FlatClimateTree t = trees.get(i);
            send(src, String.format(Locale.ROOT,
                    "  climate tree of %,d nodes, %d depth groups: %,d columns filled, %,d searches answered from them",
                    t.nodes(), t.groupCount(), t.statFills, t.statAnswers));
        }
        long biolithFlat = BiolithSearch.FLAT.sum();
        long biolithOwn = BiolithSearch.BIOLITH.sum();
        if (biolithFlat + biolithOwn > 0) {
            long verified = BiolithSearch.VERIFIED.get();
            send(src, "Biolith's climate searches: through GA2's flat tree " + biolithFlat
                    + ", its own " + biolithOwn
                    + (verified > 0 ? "; verified " + verified
                            + ", differing " + BiolithSearch.DIFFERING.get() : ""));
        }
        // Lithostitched's column-only region function is reported as computed against remembered,
        // and only once either count is above zero.
        long stitchedComputed = LithostitchedRegions.COMPUTED.sum();
        long stitchedRemembered = LithostitchedRegions.REMEMBERED.sum();
        if (stitchedComputed + stitchedRemembered > 0) {
            send(src, "Lithostitched's region function (column-only): computed " + stitchedComputed
                    + ", remembered " + stitchedRemembered);
        }
        // Skipped replacements are shown next to the walks over a biome's subset. The check
        // against the noted biome appears only when some checks were made.
        long stitchedFiltered = LithostitchedInjectors.filtered();
        if (stitchedFiltered > 0) {
            long checked = LithostitchedInjectors.CHECKED.sum();
            send(src, "Lithostitched's partial replacements: " + stitchedFiltered
                    + " walks over the biome's subset, " + LithostitchedInjectors.skipped()
                    + " replacements skipped"
                    + (checked > 0 ? "; noted biome checked " + checked + ", wrong "
                            + LithostitchedInjectors.MISNOTED.sum() : ""));
        }
        // Shown only when another mod has changed the surface entry point; the line names those
        // mods and states that the method is called unmodified.
        if (!HookTargets.unchanged("scheduling.surfaceEntry")) {
            send(src, "buildSurface(WorldGenRegion, ...) is changed by "
                    + HookTargets.foreign("scheduling.surfaceEntry") + "; it is called as is");
        }
        return 1;
    }

    /**
     * The line is wrapped in a supplier for sendSuccess, and false keeps it from being broadcast
     * to other operators, so only the sender sees the report.
     */
    private static void send(CommandSourceStack src, String line) {
        src.sendSuccess(() -> Component.literal(line), false);
    }
}
