package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LightChunk;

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
    public static void resync(LevelHeightAccessor heights, @Nullable LightChunk lightChunk, ChunkPos pos,
                              @Nullable Ga2LightStorage reference, Consumer<SectionPos> register) {
        // Only chunks that are ChunkAccess have sections to scan; others, and null, are skipped.
        if (!ENABLED || !(lightChunk instanceof ChunkAccess chunk)) return;
        LevelChunkSection[] sections = chunk.getSections();
        // Capped by both the section count and the array length, so neither can index past the
        // other.
        int count = Math.min(chunk.getSectionsCount(), sections.length);
        for (int i = 0; i < count; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            SectionPos sectionPos = SectionPos.of(pos, heights.getSectionYFromSectionIndex(i));
            // With a reference storage, sections already holding data are left as they are.
            if (reference != null && reference.ga2$hasData(sectionPos.asLong())) continue;
            if (reference != null) {
                long n = REGISTERED.incrementAndGet();
                // The first 16 are logged one by one, then one line every 1000 to keep the log
                // small.
                if (n <= 16) {
                    LOGGER.warn("light: section {} in {} holds blocks but was never registered with the light engine "
                            + "(written after the chunk's light init scanned it, status {}); registered before its "
                            + "light sources are queued",
                        sectionPos, name(heights), chunk.getPersistedStatus());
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
                sky ? "sky" : "block", BlockPos.of(pos), SectionPos.of(BlockPos.of(pos)));
        } else if (n % 1000 == 0) {
            LOGGER.error("light: {} light increases skipped so far in sections that store no light", n);
        }
    }

    private static Object name(LevelHeightAccessor heights) {
        return heights instanceof Level level ? level.dimension().identifier() : heights;
    }

    /** The status line of this sync and its counters. */
    public static List<String> statusLines() {
        return List.of("light sections: " + (ENABLED ? "re-registered at LIGHT" : "not re-registered (-Dgeneratoraccelerator2.lightSectionResync=false)")
            + ", " + REGISTERED.get() + " registered late, " + SKIPPED.get() + " increases skipped in sections without light");
    }
}
