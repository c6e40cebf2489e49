// Stand-in for Minecraft's CrashReport: a title, the exception and the categories of details.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> categories = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /** The report a ReportedException carries, or a new one. */
    public static CrashReport forThrowable(Throwable throwable, String title) {
        // A CompletionException is not unwrapped to its cause here, unlike Minecraft.
        return throwable instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, throwable);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        categories.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Minecraft's text adds a comment, the time and system details; this one does not.
     */
    public String getFriendlyReport(ReportType type) {
        StringBuilder out = new StringBuilder("---- ").append(type.header()).append(" ----\n\n")
                .append("Description: ").append(title).append("\n\n");
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        out.append(trace).append('\n');
        for (CrashReportCategory category : categories) {
            category.write(out);
            out.append('\n');
        }
        return out.toString();
    }
}
