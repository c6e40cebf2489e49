/*
 * Decides at mixin load time which compat mixins to apply, and hooks inspection into each one this
 * plugin applies. onLoad turns the mixin package into a mod id and stores whether that mod is
 * loaded in active. shouldApplyMixin starts from active and adds extra checks for a few named
 * mixins. preApply hands every target class to Coremods.inspect before the mixin is applied.
 * postApply runs the TerraBlender check for one mixin and queues the pair for LateInspection once
 * that is registered.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedMixins;
import dev.milemex.generatoraccelerator2.compat.spelunkery.SpelunkeryMixins;
import dev.milemex.generatoraccelerator2.compat.supplementaries.SupplementariesMixins;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderMixins;
import dev.milemex.generatoraccelerator2.compat.zeta.ZetaMixins;
import dev.milemex.generatoraccelerator2.dfc.Compat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies compat mixins only when their target mod is loaded, and runs the compat inspection
 * hooks for the mixins that were applied.
 */
public final class CompatMixinPlugin implements IMixinConfigPlugin {
    private static final String PREFIX = "dev.milemex.generatoraccelerator2.compat.";
    /** Package name to mod id when they differ. */
    private static final Map<String, String> MOD_IDS = Map.of(
            "naturespirit", "natures_spirit",
            "regionsunexplored", "regions_unexplored");

    private boolean active;

    @Override
    public void onLoad(String mixinPackage) {
        // Example: package "dev.milemex.generatoraccelerator2.compat.regionsunexplored.mixin"
        // loses the prefix to become "regionsunexplored.mixin", and the cut below leaves
        // "regionsunexplored". A package without the prefix is used whole, then cut at its first
        // dot.
        String segment = mixinPackage.startsWith(PREFIX) ? mixinPackage.substring(PREFIX.length()) : mixinPackage;
        int dot = segment.indexOf('.');
        if (dot >= 0) {
            segment = segment.substring(0, dot);
        }
        // MOD_IDS maps "regionsunexplored" to "regions_unexplored". Any segment not in the map,
        // such as "lithostitched", is used as the mod id unchanged.
        active = Compat.isLoaded(MOD_IDS.getOrDefault(segment, segment));
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every branch tests active first, so no mixin of a package whose mod is missing is ever
        // applied. When the injector list shape check fails, this mixin is skipped and one info
        // line is logged.
        if (active && mixinClassName.equals(
                "dev.milemex.generatoraccelerator2.compat.lithostitched.mixin.InjectorBiomeSourceMixin")
                && !LithostitchedMixins.injectorListShapeOk()) {
            Ga2Log.get("Compat").info(
                    "Lithostitched injector source: unknown shape -> partial replacements walked as-is");
            return false;
        }
        // Boolean.getBoolean reads a system property and is false when it is unset. This mixin
        // therefore needs that property set to true and a passing shape check.
        if (active && mixinClassName.equals(
                "dev.milemex.generatoraccelerator2.compat.lithostitched.mixin.InjectorBiomeSourceVerifyMixin")) {
            // Only applied when injector verification is asked for.
            return Boolean.getBoolean("generatoraccelerator2.verify.injectors")
                    && LithostitchedMixins.injectorListShapeOk();
        }
        if (active && mixinClassName.equals(
                "dev.milemex.generatoraccelerator2.compat.spelunkery.mixin.BlockStripeFeatureMixin")) {
            // The Spelunkery mixin is applied only when SpelunkeryMixins.codeKnown agrees.
            return SpelunkeryMixins.codeKnown();
        }
        if (active && ZetaMixins.MIXINS.contains(mixinClassName)) {
            // Quark is optional within Zeta; without it these mixins have nothing to aim at.
            return Compat.isLoaded("quark") && ZetaMixins.codeKnown();
        }
        if (active && SupplementariesMixins.MIXINS.contains(mixinClassName)) {
            return SupplementariesMixins.codeKnown();
        }
        // Mixins with no special case apply exactly when their package's mod is loaded.
        return active;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Called for every mixin this plugin lets through, before the mixin changes the class, so
        // the inspection sees the class body first.
        Coremods.inspect(targetClassName, targetClass);
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (mixinClassName.equals(
                "dev.milemex.generatoraccelerator2.compat.terrablender.mixin.ParameterListRegionSearchMixin")) {
            TerraBlenderMixins.check(targetClass);
        }
        // Nothing is queued until LateInspection reports itself registered. Mixins applied before
        // that get no late inspection.
        if (LateInspection.registered()) {
            LateInspection.queue(targetClassName, mixinClassName);
        }
    }
}
