/*
 * Builds the /ga2 command tree and answers its diagnostic sub-commands by reading counters kept in
 * other classes and sending each result to the caller as a chat line. register attaches dfc stats,
 * dfc report and light directly, and grafts on the subtrees built by the feature, steps, pregen,
 * compat and chunk-load command classes. stats walks every server level and reports the compiled
 * program set of each one whose RandomState carries one, then adds process-wide lines for in-place
 * fill, cell bounds, sky corners and generated classes. Nothing here resets a counter, so each
 * call shows the running sums at that moment.
 */
package dev.milemex.generatoraccelerator2.dfc.verify;

import com.mojang.brigadier.CommandDispatcher;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadCommand;
import dev.milemex.generatoraccelerator2.compat.CompatCommand;
import dev.milemex.generatoraccelerator2.dfc.analysis.CellBounds;
import dev.milemex.generatoraccelerator2.dfc.analysis.NoiseBounds;
import dev.milemex.generatoraccelerator2.dfc.analysis.SkyBounds;
import dev.milemex.generatoraccelerator2.dfc.codegen.HiddenClassLoader;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.ChunkBinding;
import dev.milemex.generatoraccelerator2.dfc.runtime.FastFill;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.features.FeaturesCommand;
import dev.milemex.generatoraccelerator2.gpu.light.GpuLight;
import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.LightLayers;
import dev.milemex.generatoraccelerator2.light.LightSnapshot;
import dev.milemex.generatoraccelerator2.light.LightTasks;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLight;
import dev.milemex.generatoraccelerator2.scheduling.PregenBench;
import dev.milemex.generatoraccelerator2.scheduling.StepsCommand;
import dev.milemex.generatoraccelerator2.structure.FossilProbe;
import dev.milemex.generatoraccelerator2.structure.RingBounds;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceProgram;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

/** Registers {@code /ga2} with its dfc stats/report, light and sub-commands. */
public final class DfcCommand {
    private DfcCommand() {
    }

    /**
     * Call once with the server's dispatcher while commands are being registered; the requires on
     * the root literal gates every child, the grafted subtrees included.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ga2")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("dfc")
                .then(Commands.literal("stats").executes(ctx -> stats(ctx.getSource())))
                .then(Commands.literal("report").executes(ctx -> report(ctx.getSource()))))
            .then(FeaturesCommand.build())
            .then(StepsCommand.build())
            .then(PregenBench.build())
            .then(CompatCommand.build())
            .then(ChunkLoadCommand.build())
            // The fast lighting engine's state, one block of status lines per part.
            .then(Commands.literal("light").executes(ctx -> {
                var src = ctx.getSource();
                // FastLight.on is read only after refresh(), so the first line reports the state
                // that refresh leaves behind.
                FastLight.refresh();

                // Copied into a final local because the supplier lambda passed to sendSuccess can
                // only capture effectively final values.
                final String t0 =
                    "fast light engine: " + (FastLight.on ? "on" : "off");
                // The second argument false keeps the message from being broadcast to other
                // operators; every message sent from this class does the same.
                src.sendSuccess(() -> Component.literal(t0), false);

                // The order of these five loops fixes the order of the status blocks in chat,
                // after the on/off line.
                for (String line : LightTasks.statusLines()) {
                    src.sendSuccess(() -> Component.literal(line), false);
                }
                for (String line : LightLayers.statusLines()) {
                    src.sendSuccess(() -> Component.literal(line), false);
                }
                for (String line : LightSnapshot.statusLines()) {
                    src.sendSuccess(() -> Component.literal(line), false);
                }
                for (String line : ParallelLight.statusLines()) {
                    src.sendSuccess(() -> Component.literal(line), false);
                }
                for (String line : GpuLight.statusLines()) {
                    src.sendSuccess(() -> Component.literal(line), false);
                }
                // Brigadier treats a positive return as success; this handler returns 1 whatever
                // the status lines say.
                return 1;
            })));
    }

    /**
     * Returns how many levels had a compiled program set, so three dimensions with one lacking
     * programs give 2, and the command reports 0 when none has them.
     */
    private static int stats(CommandSourceStack source) {
        int levels = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            var randomState = level.getChunkSource().randomState();
            // The test goes through Object because RandomState does not declare Ga2RandomState at
            // compile time; a RandomState that RandomStateMixin did not reach has no programs.
            ProgramSet set = (Object) randomState instanceof Ga2RandomState ga2 ? ga2.ga2$programs() : null;
            if (set == null) {
                source.sendSuccess(() -> Component.literal(
                    level.dimension().identifier() + ": no compiled programs"), false);
                continue;
            }
            // Optional parts print a placeholder when absent: a null column prints "none" and a
            // null border cache prints "off". Compile time is truncated to whole milliseconds, so
            // 2_499_999 ns shows as 2 ms.
            String line = level.dimension().identifier() + ": "
                + set.routerRoots().size() + " router roots, "
                + set.samplerRoots().size() + " sampler roots, "
                + set.internedNodes() + " unique nodes, "
                + set.specs().size() + " noise specs; column program "
                + (set.column() == null ? "none" : set.column().rootCount() + " roots")
                + "; cell programs " + set.cells().size()
                + "; climate sampler " + (set.chunkSampler() == null ? "no" : "yes")
                + "; global climate sampler "
                + (set.globalSampler() == null ? "no"
                : globalSamples(randomState))
                + "; border cache "
                + (set.borderCache() == null ? "off"
                : set.borderCache().entries() + " entries, "
                + set.borderCache().hits.sum() + " hits / "
                + set.borderCache().misses.sum() + " misses")
                + "; compiled in " + set.compileNanos() / 1_000_000L + " ms";
            source.sendSuccess(() -> Component.literal(line), false);
            levels++;
        }
        // The remaining lines read static counters shared by all levels, so they are sent once
        // after the per-level loop, even when no level had programs.
        String fillLine = "noise fill in place: "
            + FastFill.FILLS.sum() + " chunks; cells handled whole: "
            + FastFill.CELLS_SKY.sum() + " air, "
            + FastFill.CELLS_SOLID.sum() + " solid, "
            + FastFill.CELLS_SOLID_VEINS.sum() + " solid with the vein rule; "
            + "nether fossil probes skipped "
            + FossilProbe.SKIPPED.sum() + " of "
            + FossilProbe.PROBES.sum() + "; "
            + "ring placement checks answered before the positions were known "
            + RingBounds.ANSWERED_EARLY.sum()
            + " (" + FastFill.class.getSimpleName() + ")";
        source.sendSuccess(() -> Component.literal(fillLine), false);
        // The system property hint is appended only when CellBounds.TIGHT is false, telling the
        // reader why the cell counters may stay at zero.
        String cellLine = "noise leaves bounded over the cell: "
            + CellBounds.TIGHT_TRIED.sum() + " mixed cells tried, "
            + CellBounds.TIGHT_WON.sum() + " decided whole, "
            + CellBounds.TIGHT_PAUSED.sum() + " skipped while paused; "
            + "octaves bounded " + NoiseBounds.OCTAVES.sum()
            + ", too fine for the cell " + NoiseBounds.OCTAVES_WIDE.sum()
            + (CellBounds.TIGHT ? "" : " (off: -Dgeneratoraccelerator2.dfc.noiseBounds=false)");
        source.sendSuccess(() -> Component.literal(cellLine), false);
        // Same pattern as the cell line: the property hint appears only when SkyBounds.ENABLED is
        // false.
        String skyLine = "sky corners: "
            + ChunkBinding.SKY_PLANS.sum() + " chunks planned, "
            + ChunkBinding.SKY_CORNERS_SKIPPED.sum()
            + " corners left out, "
            + ChunkBinding.SKY_CORNERS_COMPLETED.sum()
            + " filled later for the aquifer"
            + (SkyBounds.ENABLED
            ? "" : " (off: -Dgeneratoraccelerator2.dfc.skyCorners=false)");
        source.sendSuccess(() -> Component.literal(skyLine), false);
        // getCompilationMXBean returns null on a JVM without a JIT compiler, so the line below
        // checks for null and for time-monitoring support before reading the total.
        CompilationMXBean jit = ManagementFactory.getCompilationMXBean();
        // getTotalCompilationTime is in milliseconds; dividing by 1000 truncates to whole seconds,
        // so 61_900 ms prints as 61 s.
        String genLine = "generated classes defined: "
            + HiddenClassLoader.DEFINED.sum()
            + " (surface rules per biome shared "
            + SurfaceProgram.BIOME_PROGRAMS_SHARED.sum() + " times); "
            + "JIT compilation so far "
            + (jit != null && jit.isCompilationTimeMonitoringSupported()
            ? jit.getTotalCompilationTime() / 1000 + " s" : "unknown");
        source.sendSuccess(() -> Component.literal(genLine), false);
        return levels;
    }

    /** Shared-sample count of the bound climate sampler, or "not bound" when it was never wrapped. */
    private static String globalSamples(RandomState state) {
        // Looks up the wrapper registered for this state's climate sampler; the other part of
        // stats only calls this when the program set has a global sampler.
        var bound = BoundSampler.lookup(state.sampler());
        // A missing wrapper and a wrapper without a shared-sample counter both print "not bound".
        return bound == null || bound.sharedSamples == null
            ? "not bound"
            : bound.sharedSamples.sum() + " samples";
    }

    /**
     * Sends the lines of the process-wide coverage report in order and returns 1 even when the
     * report has no lines.
     */
    private static int report(CommandSourceStack source) {
        for (String line : CoverageReport.global().lines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }
}
