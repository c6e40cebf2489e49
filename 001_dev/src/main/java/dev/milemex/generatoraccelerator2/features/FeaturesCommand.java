/*
 * Builds the brigadier tree for the features command; its leaves print diagnostics to the command
 * source, one chat message per call of send. Stats reads live LongAdder counters from FeatureStats
 * and HeightmapPriming. Report relays the lines of FeaturesCompat.report and the foreign mixins
 * FeatureTargets found, and mods relays ModdedFeatures.report. The census branch switches, resets
 * or reports FeatureCensus and shows its status. Every handler returns 1 as the command result and
 * keeps no state of its own.
 */
package dev.milemex.generatoraccelerator2.features;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.chunkio.HeightmapPriming;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code features ...}: what the feature-stage optimizations did, what the
 * compat layer disabled and why, and what the modded-feature analysis found.
 */
public final class FeaturesCommand {

    private FeaturesCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Bare census passes null, so the status is shown without touching the switch; on and off
        // pass a boxed true or false.
        return Commands.literal("features")
            .then(Commands.literal("stats").executes(ctx -> stats(ctx.getSource())))
            .then(Commands.literal("report").executes(ctx -> report(ctx.getSource())))
            .then(Commands.literal("mods").executes(ctx -> mods(ctx.getSource())))
            // Feature census: show status, switch on or off, reset, report
            .then(Commands.literal("census")
                .executes(ctx -> census(ctx.getSource(), null))
                .then(Commands.literal("on").executes(ctx -> census(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> census(ctx.getSource(), false)))
                .then(Commands.literal("reset").executes(ctx -> {
                    // Reset runs first, so the status line sent next already shows the cleared
                    // state.
                    FeatureCensus.reset();
                    send(ctx.getSource(), FeatureCensus.status());
                    return 1;
                }))
                .then(Commands.literal("report").executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    // The status line goes out before the report lines; FeatureCensus hands each
                    // of those to the callback, which sends it as its own message.
                    send(source, FeatureCensus.status() + ", report follows");
                    FeatureCensus.report(line -> send(source, line));
                    return 1;
                })));
    }

    private static int census(CommandSourceStack source, Boolean on) {
        // A null Boolean stands for the bare command, which only reports; only an explicit on or
        // off writes the flag.
        if (on != null) {
            FeatureCensus.on = on;
        }
        send(source, FeatureCensus.status());
        return 1;
    }

    private static int stats(CommandSourceStack source) {
        // Each sum() adds up the LongAdder cells at the moment of reading. While worldgen threads
        // keep counting, the numbers on one line can therefore come from slightly different
        // instants.
        send(source, "regions " + FeatureStats.REGIONS.sum()
            + ", placements through the pipeline " + FeatureStats.PLACEMENTS_FAST.sum()
            + " (other modifiers: " + FeatureStats.PLACEMENTS_GENERIC_FILTERS.sum() + " filters and "
            + FeatureStats.PLACEMENTS_GENERIC_REPEATS.sum() + " repeats without their streams, "
            + FeatureStats.PLACEMENTS_GENERIC_MODIFIERS.sum() + " through their own streams))");
        // Without DETAILED the per-block counters are left out, and a hint line naming a system
        // property is sent in their place.
        if (FeatureStats.DETAILED) {
            send(source, "chunk cache hits " + FeatureStats.CHUNK_CACHE_HITS.sum()
                + ", misses " + FeatureStats.CHUNK_CACHE_MISSES.sum()
                + "; fast writes " + FeatureStats.WRITES_FAST.sum()
                + ", delegated " + FeatureStats.WRITES_DELEGATED.sum()
                + "; biome memo hits " + FeatureStats.BIOME_MEMO_HITS.sum()
                + ", biome set hits " + FeatureStats.BIOME_SET_HITS.sum());
        } else {
            send(source, "per-block counters need -Dgeneratoraccelerator2.features.stats=true");
        }
        send(source, "region biome zooms " + FeatureStats.REGION_ZOOMS.sum()
            + (FeatureStats.DETAILED ? " (" + FeatureStats.REGION_BIOME_LOOKUPS.sum() + " lookups)" : "")
            + "; final heightmaps primed from the worldgen maps "
            + HeightmapPriming.FAST.sum() + " chunks, kept as maintained " + HeightmapPriming.KEPT.sum()
            + ", by vanilla " + HeightmapPriming.VANILLA.sum());
        // The sculk line is only sent once at least one patch was left to vanilla, so a zero count
        // prints nothing.
        if (FeatureStats.SCULK_OTHERS_NEAR.sum() > 0) {
            send(source, "sculk patches left to vanilla (another mod's sculk block within reach): "
                + FeatureStats.SCULK_OTHERS_NEAR.sum());
        }
        // Copying into a TreeMap freezes each counter as a Long and sorts by feature name.
        // Map.toString then prints the entries alphabetically, e.g. {ore=12, sculk=3}.
        Map<String, Long> fast = new TreeMap<>();
        for (Map.Entry<String, LongAdder> e : FeatureStats.fastByFeature().entrySet()) {
            fast.put(e.getKey(), e.getValue().sum());
        }
        Map<String, Long> fallback = new TreeMap<>();
        for (Map.Entry<String, LongAdder> e : FeatureStats.fallbackByFeature().entrySet()) {
            fallback.put(e.getKey(), e.getValue().sum());
        }
        // The fallback part is dropped entirely when no feature has a fallback entry.
        send(source, "fast paths " + fast + (fallback.isEmpty() ? "" : ", fallbacks " + fallback));
        Map<String, Long> generic = new TreeMap<>();
        for (Map.Entry<String, LongAdder> e : FeatureStats.genericModifiers().entrySet()) {
            generic.put(e.getKey(), e.getValue().sum());
        }
        send(source, "generic placement modifiers " + generic);
        return 1;
    }

    private static int report(CommandSourceStack source) {
        for (String line : FeaturesCompat.report()) {
            send(source, line);
        }
        // The line is skipped when no foreign mixin was recorded on any hooked method.
        if (!FeatureTargets.allForeign().isEmpty()) {
            send(source, "foreign mixins on hooked methods: " + FeatureTargets.allForeign());
        }
        return 1;
    }

    private static int mods(CommandSourceStack source) {
        for (String line : ModdedFeatures.report()) {
            send(source, line);
        }
        return 1;
    }

    private static void send(CommandSourceStack source, String line) {
        // The component is built through the supplier, and false keeps this feedback from being
        // broadcast to other operators.
        source.sendSuccess(() -> Component.literal(line), false);
    }
}
