// Stand-in for Minecraft's CrashReportCategory: a titled section of named details in a crash report.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReportCategory {
    private final String title;
    private final List<String[]> details = new ArrayList<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    /** The detail's value is computed now; a failure to compute it is written in its place. */
    public CrashReportCategory setDetail(String name, CrashReportDetail<String> detail) {
        try {
            return setDetail(name, (Object) detail.call());
        } catch (Throwable t) {
            return setDetail(name, (Object) ("~~ERROR~~ " + t));
        }
    }

    public CrashReportCategory setDetail(String name, Object value) {
        details.add(new String[] {name, String.valueOf(value)});
        return this;
    }

    void write(StringBuilder out) {
        out.append("-- ").append(title).append(" --\nDetails:\n");
        for (String[] detail : details) {
            out.append('\t').append(detail[0]).append(": ").append(detail[1]).append('\n');
        }
    }
}
