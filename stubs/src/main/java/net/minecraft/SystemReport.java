// Stand-in for Minecraft's SystemReport: named lines about the system, written into reports.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void setDetail(String key, String value) {
        entries.put(key, value);
    }
}
