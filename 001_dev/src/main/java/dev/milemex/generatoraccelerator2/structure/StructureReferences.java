/*
 * Wraps an exception thrown while generating a structure reference in a ReportedException whose
 * crash report carries a Structure category.
 */
package dev.milemex.generatoraccelerator2.structure;

import java.util.Optional;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Builds the crash report for a failure while generating a structure reference.
 */
public final class StructureReferences {
    private StructureReferences() {}

    public static ReportedException crash(WorldGenLevel level, StructureStart start, Exception exception) {
        CrashReport report = CrashReport.forThrowable(exception, "Generating structure reference");
        CrashReportCategory category = report.addCategory("Structure");
        Optional<? extends Registry<Structure>> registry = level.registryAccess().lookup(Registries.STRUCTURE);
        // Details are suppliers run when the report is written; Id falls back to UNKNOWN when the
        // level has no structure registry.
        category.setDetail("Id", () -> registry.map(r -> r.getKey(start.getStructure()).toString()).orElse("UNKNOWN"));
        // Name is the key of the structure's type, not of the structure itself.
        category.setDetail("Name", () -> BuiltInRegistries.STRUCTURE_TYPE.getKey(start.getStructure().type()).toString());
        category.setDetail("Class", () -> start.getStructure().getClass().getCanonicalName());
        // The exception is returned, not thrown, so the caller decides where to throw it.
        return new ReportedException(report);
    }
}
