package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_5539;
import net.minecraft.class_8527;

import org.slf4j.Logger;

/**
 * Registers sections that hold blocks but were never registered with the light engine, and counts
 * light increases skipped in sections that store no light.
 */
public final class LightSectionSync {
    private LightSectionSync() {}

    private static final Logger LOGGER = Ga2Log.get("Light");

    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.lightSectionResync"));

    private static final AtomicLong REGISTERED = new AtomicLong();
    private static final AtomicLong SKIPPED = new AtomicLong();

    /**
     * Registers every section of a chunk that holds blocks; with a reference storage only those it
     * holds no data for, which are logged as registered late.
     */
    public static void resync(class_5539 heights, @Nullable class_8527 lightChunk, class_1923 pos,
                              @Nullable Ga2LightStorage reference, Consumer<class_4076> register) {
        // Only chunks that are class_2791 have sections to scan; others, and null, are skipped.
        if (!ENABLED || !(lightChunk instanceof class_2791 chunk)) return;
        class_2826[] sections = chunk.method_12006();
        // Capped by both the section count and the array length, so neither can index past the
        // other.
        int count = Math.min(chunk.method_32890(), sections.length);
        for (int i = 0; i < count; i++) {
            class_2826 section = sections[i];
            if (section == null || section.method_38292()) continue;
            class_4076 sectionPos = class_4076.method_18681(pos, heights.method_31604(i));
            // With a reference storage, sections already holding data are left as they are.
            if (reference != null && reference.ga2$hasData(sectionPos.method_18694())) continue;
            if (reference != null) {
                long n = REGISTERED.incrementAndGet();
                // The first 16 are logged one by one, then one line every 1000 to keep the log
                // small.
                if (n <= 16) {
                    LOGGER.warn("light: section {} in {} holds blocks but was never registered with the light engine "
                            + "(written after the chunk's light init scanned it, status {}); registered before its "
                            + "light sources are queued",
                        sectionPos, name(heights), chunk.method_12009());
                } else if (n % 1000 == 0) {
                    LOGGER.warn("light: {} sections with blocks registered late so far", n);
                }
            }
            // Without a reference every non-empty section is registered, and none of them is
            // counted.
            register.accept(sectionPos);
        }
    }

    /** Counts and logs a light increase dropped because its section stores no light. */
    public static void skipped(boolean sky, long pos) {
        long n = SKIPPED.incrementAndGet();
        // Same pacing as late registrations: 16 detailed lines, then one every 1000.
        if (n <= 16) {
            LOGGER.error("light: {} light increase at {} skipped: its section {} stores no light",
                sky ? "sky" : "block", class_2338.method_10092(pos), class_4076.method_18682(class_2338.method_10092(pos)));
        } else if (n % 1000 == 0) {
            LOGGER.error("light: {} light increases skipped so far in sections that store no light", n);
        }
    }

    private static Object name(class_5539 heights) {
        return heights instanceof class_1937 level ? level.method_27983().method_29177() : heights;
    }

    /** The status line of this sync and its counters. */
    public static List<String> statusLines() {
        return List.of("light sections: " + (ENABLED ? "re-registered at LIGHT" : "not re-registered (-Dgeneratoraccelerator2.lightSectionResync=false)")
            + ", " + REGISTERED.get() + " registered late, " + SKIPPED.get() + " increases skipped in sections without light");
    }
}
