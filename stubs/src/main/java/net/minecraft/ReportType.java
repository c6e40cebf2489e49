// Stand-in for Minecraft's ReportType: the header line of a written report.
package net.minecraft;

public record ReportType(String header) {
    public static final ReportType CRASH = new ReportType("Minecraft Crash Report");
}
