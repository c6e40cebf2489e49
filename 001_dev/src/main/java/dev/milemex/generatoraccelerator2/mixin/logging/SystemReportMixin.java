/*
 * After each SystemReport is constructed, the worldgen warnings collected by RepeatedWarnings are
 * added as one detail entry, so they show up wherever the report is printed.
 */
package dev.milemex.generatoraccelerator2.mixin.logging;

import dev.milemex.generatoraccelerator2.logging.RepeatedWarnings;

import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ga2 — adds the collected worldgen warnings to the system report.
 */
@Mixin(SystemReport.class)
public abstract class SystemReportMixin {

    @Shadow
    public abstract void setDetail(String key, String value);

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$worldgenWarnings(final CallbackInfo ci) {
        final String details = RepeatedWarnings.crashDetails();
        // A null result means there is nothing to report, and the entry is left out.
        if (details != null) {
            this.setDetail("GA2 worldgen warnings", details);
        }
    }
}
