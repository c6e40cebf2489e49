/*
 * Gathers the known-mixin entries of every compat module into one immutable list, built on first
 * use through the All holder class, and matches a hook key, a mixin class name and that mixin's
 * merged handler names against it. find returns the first entry whose hook and mixin are equal and
 * whose handler specs match every merged name. A spec either must end the name after a '$', or,
 * when built by overwrite with a leading '=', must equal the whole name. The MixinExtras bridge
 * suffix is removed from each name before matching.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.compat.alexscaves.AlexsCavesMixins;
import dev.milemex.generatoraccelerator2.compat.atmospheric.AtmosphericMixins;
import dev.milemex.generatoraccelerator2.compat.bettercaves.BetterCavesMixins;
import dev.milemex.generatoraccelerator2.compat.betterchunkloading.BetterChunkLoadingMixins;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithMixins;
import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneMixins;
import dev.milemex.generatoraccelerator2.compat.blockswap.BlockSwapMixins;
import dev.milemex.generatoraccelerator2.compat.c2me.C2MEMixins;
import dev.milemex.generatoraccelerator2.compat.citadel.CitadelMixins;
import dev.milemex.generatoraccelerator2.compat.cobblemon.CobblemonMixins;
import dev.milemex.generatoraccelerator2.compat.confluence.ConfluenceMixins;
import dev.milemex.generatoraccelerator2.compat.create.CreateMixins;
import dev.milemex.generatoraccelerator2.compat.diggerhelmet.DiggerHelmetMixins;
import dev.milemex.generatoraccelerator2.compat.eclipticseasons.EclipticSeasonsMixins;
import dev.milemex.generatoraccelerator2.compat.environmental.EnvironmentalMixins;
import dev.milemex.generatoraccelerator2.compat.eternalstarlight.EternalStarlightMixins;
import dev.milemex.generatoraccelerator2.compat.fabricapi.FabricApiMixins;
import dev.milemex.generatoraccelerator2.compat.formations.FormationsMixins;
import dev.milemex.generatoraccelerator2.compat.ftbchunks.FtbChunksMixins;
import dev.milemex.generatoraccelerator2.compat.ftbevolutioncompanion.FtbEvolutionCompanionMixins;
import dev.milemex.generatoraccelerator2.compat.gtceu.GtceuMixins;
import dev.milemex.generatoraccelerator2.compat.hybridaquatic.HybridAquaticMixins;
import dev.milemex.generatoraccelerator2.compat.lithium.LithiumMixins;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedMixins;
import dev.milemex.generatoraccelerator2.compat.lootr.LootrMixins;
import dev.milemex.generatoraccelerator2.compat.magnumtorch.MagnumTorchMixins;
import dev.milemex.generatoraccelerator2.compat.malisisswitches.MalisisSwitchesMixins;
import dev.milemex.generatoraccelerator2.compat.modernfix.ModernFixMixins;
import dev.milemex.generatoraccelerator2.compat.naturespirit.NaturesSpiritMixins;
import dev.milemex.generatoraccelerator2.compat.owo.OwoMixins;
import dev.milemex.generatoraccelerator2.compat.pastel.PastelMixins;
import dev.milemex.generatoraccelerator2.compat.quark.QuarkMixins;
import dev.milemex.generatoraccelerator2.compat.railways.RailwaysMixins;
import dev.milemex.generatoraccelerator2.compat.redirected.RedirectedMixins;
import dev.milemex.generatoraccelerator2.compat.regionsunexplored.RegionsUnexploredMixins;
import dev.milemex.generatoraccelerator2.compat.repurposedstructures.RepurposedStructuresMixins;
import dev.milemex.generatoraccelerator2.compat.saturn.SaturnMixins;
import dev.milemex.generatoraccelerator2.compat.sodiumextra.SodiumExtraMixins;
import dev.milemex.generatoraccelerator2.compat.spawn.SpawnMixins;
import dev.milemex.generatoraccelerator2.compat.spectrum.SpectrumMixins;
import dev.milemex.generatoraccelerator2.compat.tectonic.TectonicMixins;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderMixins;
import dev.milemex.generatoraccelerator2.compat.tfc.TfcMixins;
import dev.milemex.generatoraccelerator2.compat.twilightforest.TwilightForestCoremods;
import dev.milemex.generatoraccelerator2.compat.vanillabackport.VanillaBackportMixins;
import dev.milemex.generatoraccelerator2.compat.variantsandventures.VariantsAndVenturesMixins;
import dev.milemex.generatoraccelerator2.compat.winterly.WinterlyMixins;
import dev.milemex.generatoraccelerator2.compat.xycraft.XyCraftMixins;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.YungsCaveBiomesMixins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Foreign mixins GA2 knows and emulates, so a hook they share with GA2 can be kept.
 * Each entry names the hook, the mixin class and the handler names it may merge.
 */
public final class KnownMixins {
    private KnownMixins() {}

    /**
     * handlers holds the specs that matches compares names against; HookTargets logs modId and
     * what when a hook is kept.
     */
    public record Entry(String modId, String hook, String mixin, Set<String> handlers, String what) { }

    // Held apart and built on first use: the modules' ENTRIES call overwrite(), which must not read
    // them while one of them is still being initialised.
    private static final class All { static final List<Entry> ENTRIES = entries(); }

    /**
     * The order of these calls sets the search order in find, so when two entries match the same
     * hook, mixin and names, the one added first wins.
     */
    private static List<Entry> entries() {
        final List<Entry> all = new ArrayList<>();
        all.addAll(NaturesSpiritMixins.ENTRIES);
        all.addAll(EclipticSeasonsMixins.ENTRIES);
        all.addAll(BiomesWeveGoneMixins.ENTRIES);
        all.addAll(BiolithMixins.ENTRIES);
        all.addAll(RegionsUnexploredMixins.ENTRIES);
        all.addAll(RepurposedStructuresMixins.ENTRIES);
        all.addAll(LithostitchedMixins.ENTRIES);
        all.addAll(QuarkMixins.ENTRIES);
        all.addAll(SodiumExtraMixins.ENTRIES);
        all.addAll(TwilightForestCoremods.ENTRIES);
        all.addAll(ModernFixMixins.ENTRIES);
        all.addAll(ConfluenceMixins.ENTRIES);
        all.addAll(EternalStarlightMixins.ENTRIES);
        all.addAll(TectonicMixins.ENTRIES);
        all.addAll(OwoMixins.ENTRIES);
        all.addAll(YungsCaveBiomesMixins.ENTRIES);
        all.addAll(BetterCavesMixins.ENTRIES);
        all.addAll(LithiumMixins.ENTRIES);
        all.addAll(PastelMixins.ENTRIES);
        all.addAll(SpectrumMixins.ENTRIES);
        all.addAll(VariantsAndVenturesMixins.ENTRIES);
        all.addAll(CobblemonMixins.ENTRIES);
        all.addAll(CitadelMixins.ENTRIES);
        all.addAll(SpawnMixins.ENTRIES);
        all.addAll(WinterlyMixins.ENTRIES);
        all.addAll(RedirectedMixins.ENTRIES);
        all.addAll(FabricApiMixins.ENTRIES);
        all.addAll(C2MEMixins.ENTRIES);
        all.addAll(TerraBlenderMixins.ENTRIES);
        all.addAll(AlexsCavesMixins.ENTRIES);
        all.addAll(BetterChunkLoadingMixins.ENTRIES);
        all.addAll(FtbEvolutionCompanionMixins.ENTRIES);
        all.addAll(LootrMixins.ENTRIES);
        all.addAll(MagnumTorchMixins.ENTRIES);
        all.addAll(MalisisSwitchesMixins.ENTRIES);
        all.addAll(XyCraftMixins.ENTRIES);
        all.addAll(GtceuMixins.ENTRIES);
        all.addAll(FtbChunksMixins.ENTRIES);
        all.addAll(AtmosphericMixins.ENTRIES);
        all.addAll(BlockSwapMixins.ENTRIES);
        all.addAll(CreateMixins.ENTRIES);
        all.addAll(DiggerHelmetMixins.ENTRIES);
        all.addAll(EnvironmentalMixins.ENTRIES);
        all.addAll(FormationsMixins.ENTRIES);
        all.addAll(HybridAquaticMixins.ENTRIES);
        all.addAll(RailwaysMixins.ENTRIES);
        all.addAll(SaturnMixins.ENTRIES);
        all.addAll(TfcMixins.ENTRIES);
        all.addAll(ChunkLoadMixins.ENTRIES);
        all.addAll(VanillaBackportMixins.ENTRIES);
        // List.copyOf returns an unmodifiable list and throws if any module contributed a null
        // entry.
        return List.copyOf(all);
    }

    /** MixinExtras bridge suffix, stripped from merged names before matching handlers. */
    private static final Pattern BRIDGE =
            Pattern.compile("\\$mixinextras\\$bridge\\$\\d+$");

    /** Returns the entry for this hook and mixin whose handlers match every merged name, or null. */
    public static Entry find(final String hook, final String mixin, final Collection<String> merged) {
        // The first read of All.ENTRIES initialises the holder class, which calls entries()
        // exactly once; class initialisation by the JVM makes this safe across threads.
        for (final Entry e : All.ENTRIES) {
            // Both the hook key and the mixin class name must match exactly; only the handler
            // names are matched loosely.
            if (!e.hook().equals(hook) || !e.mixin().equals(mixin)) continue;
            // With an empty merged collection the loop never runs and all stays true, so the first
            // entry with the same hook and mixin is returned.
            boolean all = true;
            for (final String name : merged) {
                if (!matches(e, name)) { all = false; break; }
            }
            if (all) return e;
        }
        return null;
    }

    /** A handler spec that must equal the merged name exactly rather than end it. */
    public static String overwrite(final String method) { return "=" + method; }

    private static boolean matches(final Entry e, String mergedName) {
        // The pattern is anchored at the end, so "a$b$foo$mixinextras$bridge$12" becomes
        // "a$b$foo", while a bridge marker in the middle of a name is left alone.
        mergedName = BRIDGE.matcher(mergedName).replaceFirst("");
        for (final String handler : e.handlers()) {
            // A spec "=a$b$foo" needs the whole name to be "a$b$foo". A plain spec "foo" matches
            // "a$b$foo" but neither "a$b$barfoo" nor a bare "foo", because the name must contain
            // the '$' before the spec.
            if (handler.startsWith("=") ? mergedName.equals(handler.substring(1))
                                        : mergedName.endsWith("$" + handler)) return true;
        }
        // A name matched by none of the entry's handlers makes find reject this entry and try the
        // next one.
        return false;
    }
}
