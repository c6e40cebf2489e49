/*
 * Intercepts the message that PoiSection.add passes to Util.logAndPauseIfInIde, and lets
 * RepeatedWarnings gate it by a key naming the two clashing POI types. The key is built from the
 * shadowed records map and the added record, and the verdict then picks the original call, a debug
 * line or silence.
 */
package dev.milemex.generatoraccelerator2.mixin.logging;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings;

import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * ga2 repeated-warning suppression — the {@code logAndPauseIfInIde} message in
 * {@link PoiSection#add(PoiRecord)}, reported per pair of clashing POI types.
 *
 * <p>{@code require = 0}: a missing log call must not fail the load.
 */
@Mixin(PoiSection.class)
public abstract class PoiSectionWarningsMixin {

    @Shadow
    @Final
    private Short2ObjectMap<PoiRecord> records;

    @WrapOperation(method = "add(Lnet/minecraft/world/entity/ai/village/poi/PoiRecord;)Z",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/util/Util;logAndPauseIfInIde(Ljava/lang/String;)V"),
                   require = 0)
    private void ga2$mismatchOnce(final String message, final Operation<Void> original,
                                  @Local(argsOnly = true) final PoiRecord added) {
        // records is keyed by the short section-relative position, so this finds the record
        // already at the added record's spot. If there is none, "?" stands in, giving a key like
        // "? -> minecraft:home".
        final PoiRecord registered = this.records.get(SectionPos.sectionRelativePos(added.getPos()));

        // existing POI type -> added POI type
        final String source = (registered != null ? registered.getPoiType().getRegisteredName() : "?")
                + " -> " + added.getPoiType().getRegisteredName();

        switch (RepeatedWarnings.decide(RepeatedWarnings.Kind.POI_MISMATCH, source)) {
            case LOG -> original.call(message);
            // Passing the message through "{}" makes it a single argument, so braces inside it are
            // not read as placeholders.
            case DEBUG -> RepeatedWarnings.debug("{}", message);
            // Other verdicts drop the message, and the original call never runs.
            default -> {
            }
        }
    }
}
