// Stand-in for Minecraft's CrashReportDetail: a crash report value computed when the report is written.
package net.minecraft;

@FunctionalInterface
public interface CrashReportDetail<V> {
    V call() throws Exception;
}
