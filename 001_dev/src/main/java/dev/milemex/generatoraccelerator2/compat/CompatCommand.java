/*
 * Builds the chat command "compat report", which prints the state of GA2's compatibility handling
 * one line at a time. It covers whether takeover is on and which mixins it cancelled, which hooks
 * are on or also changed by other mods, which foreign mixins GA2 runs itself and whether their
 * compat code is ready, and the counts from each verify probe. Every line is read from static
 * state in the compat, beardifier, carver, fill, heightmap and TerraBlender classes, and the
 * command itself changes none of it.
 */
package dev.milemex.generatoraccelerator2.compat;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.beardifier.BeardifierFastPath;
import dev.milemex.generatoraccelerator2.carver.CarverRunner;
import dev.milemex.generatoraccelerator2.chunkio.HeightmapPriming;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderMixins;
import dev.milemex.generatoraccelerator2.dfc.runtime.ChunkBinding;
import dev.milemex.generatoraccelerator2.dfc.runtime.FastFill;
import dev.milemex.generatoraccelerator2.surface.SurfaceHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code compat report} - which other mods' worldgen mixins were taken over, which hooks other
 * mods also change or are run by GA2 itself, and what the verify probes have counted.
 */
public final class CompatCommand {
    private CompatCommand() {}

    /**
     * Only the "report" child has an executes handler, so typing "compat" alone runs nothing. The
     * caller attaches the returned node under its own root literal.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("compat")
                .then(Commands.literal("report").executes(ctx -> report(ctx.getSource())));
    }

    /**
     * Sends its lines in a fixed order: takeover, aquifer, beardifier, general hooks, uninspected
     * hooks, foreign feature hooks, verify counters, then handled feature hooks. It always returns
     * 1 as the Brigadier result.
     */
    private static int report(CommandSourceStack source) {
        send(source, "takeover: " + (Takeover.enabled() ? "on" : "off (config takeOver = false)"));
        java.util.Map<String, String> cancelled = Takeover.cancelled();
        if (cancelled.isEmpty()) {
            send(source, "no other mod's worldgen mixins were taken over");
        } else {
            for (java.util.Map.Entry<String, String> e : cancelled.entrySet()) {
                send(source, "took over " + e.getKey() + " (" + e.getValue() + ")");
            }
        }
        // Calls the overload below, which adds the foreign list only when it is non-empty.
        report(source, "aquifer fast path", MixinTargets.aquiferAllowed(), MixinTargets.aquiferForeign());
        // The search-only detail is printed only while the aquifer fast path is allowed, so it
        // never sits next to an "off" line.
        if (MixinTargets.aquiferAllowed() && MixinTargets.aquiferSearchOnly()) {
            send(source, "aquifer fast path: search only (statuses in vanilla's order) for "
                    + MixinTargets.aquiferChanges());
        }
        report(source, "beardifier piece index", MixinTargets.beardifierAllowed(), MixinTargets.beardifierForeign());
        BeardifierChain.Recorded chain = BeardifierChain.recorded();
        // The chain may be null, so it is checked first. Nothing is printed when it has neither
        // outer wrappers nor added steps. The "understood" flag decides whether the line says the
        // piece index runs those steps or lists the ones it cannot run.
        if (chain != null && (!chain.steps().isEmpty() || !chain.outer().isEmpty())) {
            send(source, "beardifier: other mods wrap compute (" + chain.outer()
                    + ") and add after vanilla's sum " + chain.steps()
                    + (chain.understood()
                            ? ". The piece index runs those steps itself."
                            : ". The index cannot run all of them: " + chain.unknown()));
        }
        for (java.util.Map.Entry<String, java.util.List<String>> e : HookTargets.allForeign().entrySet()) {
            // Only noise.fillState has the special wording, and only when HookTargets reports its
            // foreign code as known. Every other foreign hook, and fillState when its code is not
            // known, gets the "keeps the code" line.
            if (e.getKey().equals("noise.fillState") && HookTargets.fillStateKnown()) {
                send(source, "hook " + e.getKey()
                        + ": GA2's fill runs the fluid steps of " + e.getValue()
                        + " itself in the chunks with their structures");
            } else {
                send(source, "hook " + e.getKey() + " keeps the code of " + e.getValue());
            }
        }
        for (java.util.Map.Entry<String, java.util.List<HookTargets.Handled>> e :
                HookTargets.allHandled().entrySet()) {
            String hook = e.getKey();
            // Takes the mixin names from handledMixins and finds each one's Handled record in this
            // hook's list by name. If a name has no matching record, orElseThrow throws and the
            // report ends at this point.
            for (String mixin : HookTargets.handledMixins(hook)) {
                KnownMixins.Entry entry = e.getValue().stream()
                        .filter(h -> h.mixin().equals(mixin)).findFirst().orElseThrow().entry();
                send(source, "hook " + hook + " runs " + mixin
                        + " itself (" + entry.modId() + ": " + entry.what() + ")"
                        + (CompatAdapters.ready(hook, mixin) ? "" : " - its compat code is not set up, so the hook is off"));
            }
        }
        java.util.List<String> undecided = HookTargets.undecided();
        if (!undecided.isEmpty()) {
            send(source, "hooks whose classes were not inspected (not loaded yet, so off until they are): "
                    + undecided);
        }
        for (java.util.Map.Entry<String, java.util.List<String>> e : FeatureTargets.allForeign().entrySet()) {
            send(source, "feature hook " + e.getKey() + " keeps the code of " + e.getValue());
        }
        if (SurfaceHooks.VERIFY.enabled()) {
            send(source, "verify " + SurfaceHooks.VERIFY.summary());
        }
        if (CarverRunner.VERIFY.enabled()) {
            send(source, "verify " + CarverRunner.VERIFY.summary());
        }
        // Each probe's line appears only after it has checked at least one item, so probes that
        // never ran add nothing. For example, 0 verified prints no fill line even though DIFFERING
        // is never read.
        if (FastFill.VERIFIED.get() > 0) {
            send(source, "verify fill: " + FastFill.VERIFIED.get()
                    + " block states checked against the NoiseChunk's own, "
                    + FastFill.DIFFERING.get() + " differ");
        }
        if (ChunkBinding.CELLS_VERIFIED.get() > 0) {
            send(source, "verify cells: " + ChunkBinding.CELLS_VERIFIED.get()
                    + " cells checked against vanilla's fill, "
                    + ChunkBinding.CELLS_DIFFERING.get() + " differ");
        }
        if (HeightmapPriming.VERIFIED.get() > 0) {
            send(source, "verify prime: " + HeightmapPriming.VERIFIED.get()
                    + " chunks' final heightmaps checked against vanilla's scan, "
                    + HeightmapPriming.DIFFERING.get() + " differ");
        }
        if (BeardifierFastPath.VERIFIED.get() > 0) {
            send(source, "verify beardifier: " + BeardifierFastPath.VERIFIED.get()
                    + " sums checked against vanilla's compute, "
                    + BeardifierFastPath.DIFFERING.get() + " differ");
        }
        if (TerraBlenderMixins.VERIFIED.get() > 0) {
            send(source, "verify biomes: " + TerraBlenderMixins.VERIFIED.get()
                    + " TerraBlender region searches checked against vanilla's walk, "
                    + TerraBlenderMixins.DIFFERING.get() + " differ");
        }
        for (java.util.Map.Entry<String, java.util.List<String>> e : FeatureTargets.allHandled().entrySet()) {
            for (String mixin : e.getValue()) {
                send(source, "feature hook " + e.getKey() + " runs " + mixin + " itself"
                        + (CompatAdapters.ready(FeatureTargets.compatKey(e.getKey()), mixin) ? "" :
                                " - its compat code is not set up, so the hook is off"));
            }
        }
        return 1;
    }

    private static void report(CommandSourceStack source, String hook, boolean on, java.util.List<String> foreign) {
        send(source, hook + ": " + (on ? "on" : "off")
                + (foreign.isEmpty() ? "" : " (method also changed by " + foreign + ")"));
    }

    /**
     * Passing false to sendSuccess keeps these lines from being broadcast to other operators.
     */
    private static void send(CommandSourceStack source, String line) {
        source.sendSuccess(() -> Component.literal(line), false);
    }
}
