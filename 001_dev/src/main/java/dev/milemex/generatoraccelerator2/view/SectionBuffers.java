package dev.milemex.generatoraccelerator2.view;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.milemex.generatoraccelerator2.Ga2Log;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.vertex.VertexBuffer;
import net.minecraft.util.Mth;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.slf4j.Logger;

/**
 * Frees section meshes: buffers left stale by a recompile, and meshes of sections that have been
 * out of view while the camera moved away from them.
 */
public final class SectionBuffers {

    private static final Logger LOGGER = Ga2Log.get("Render");
    private static volatile boolean logged;
    private static long lastSweep;
    private static boolean evictLogged;

    /**
     * Marks the visible sections as seen and schedules a rebuild for those whose mesh was freed.
     * At most once a second, frees the meshes of sections not seen for
     * {@link RenderThreads#EVICT_HIDDEN_SECONDS}, once the camera has moved
     * {@link RenderThreads#EVICT_TRAVEL_CHUNKS} chunks since they were last seen and they lie at
     * least {@link RenderThreads#EVICT_MIN_CHUNKS} chunks from the camera.
     */
    public static void evictHidden(
        Iterable<SectionRenderDispatcher.RenderSection> visible,
        @Nullable SectionRenderDispatcher.RenderSection[] all,
        Vec3 camera
    ) {
        long now = System.nanoTime();
        int cx = Mth.floor(camera.x);
        int cz = Mth.floor(camera.z);

        for (SectionRenderDispatcher.RenderSection section : visible) {
            Section g = (Section) section;
            g.ga2$seen(now, cx, cz);
            if (g.ga2$evicted()) {
                g.ga2$evicted(false);
                section.setDirty(false); //the mesh was freed: rebuild it now that it is visible again
            }
        }

        // The visible loop above runs every frame, so freed sections are marked seen and rebuilt
        // even between sweeps; the sweep itself runs at most once a second and needs the full
        // section array.
        if (all == null || now - lastSweep < 1_000_000_000L) return;
        lastSweep = now;

        long hiddenNanos = RenderThreads.EVICT_HIDDEN_SECONDS * 1_000_000_000L;
        double minDist = RenderThreads.EVICT_MIN_CHUNKS * 16.0;
        //camera travel since the section was last seen, in blocks
        long travel = RenderThreads.EVICT_TRAVEL_CHUNKS * 16L;
        long freed = 0;

        for (SectionRenderDispatcher.RenderSection section : all) {
            Section g = (Section) section;
            // Sections already freed are skipped, so a sweep never counts the same bytes twice.
            if (g.ga2$evicted() || now - g.ga2$seen() < hiddenNanos) continue;
            if (section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) continue;

            // Travel is measured in blocks from the camera block where the section was last seen;
            // squares avoid a square root, and long keeps them from overflowing.
            long travelX = cx - g.ga2$seenX();
            long travelZ = cz - g.ga2$seenZ();
            if (travelX * travelX + travelZ * travelZ < travel * travel) continue;

            BlockPos o = section.getOrigin();
            // Distance is taken from the section centre, its origin plus 8 blocks on each axis.
            double dx = o.getX() + 8 - camera.x;
            double dz = o.getZ() + 8 - camera.z;
            if (dx * dx + dz * dz < minDist * minDist) continue;

            long bytes = 0;
            for (RenderType layer : RenderType.chunkBufferLayers()) {
                bytes += ((Buffer) section.getBuffer(layer)).ga2$free();
            }
            // A section is marked evicted only when bytes were actually freed, so sections without
            // a mesh are not rebuilt needlessly when they come back into view.
            if (bytes > 0) {
                g.ga2$evicted(true);
                freed += bytes;
            }
        }

        if (freed > 0) {
            VramStats.EVICTED.addAndGet(freed);
            if (!evictLogged) {
                evictLogged = true;
                LOGGER.info(
                    "meshes of sections out of view for {} s, the camera {} chunks past them -> freed, rebuilt in view (-Dgeneratoraccelerator2.evictHiddenSections=0 keeps them)",
                    RenderThreads.EVICT_HIDDEN_SECONDS, RenderThreads.EVICT_TRAVEL_CHUNKS
                );
            }
        }
    }

    /** Frees the buffer safely: directly on the render thread, through a render call elsewhere. */
    public static void free(VertexBuffer buffer) {
        Buffer b = (Buffer) buffer;
        if (RenderSystem.isOnRenderThread()) {
            freed(b.ga2$free());
            return;
        }
        // The upload count is captured now; if the buffer is uploaded again before the render call
        // runs, the newer mesh is kept rather than freed.
        long uploads = b.ga2$uploads();
        RenderSystem.recordRenderCall(() -> {
            if (b.ga2$uploads() == uploads) freed(b.ga2$free());
        });
    }

    private static void freed(long bytes) {
        // Zero means nothing was freed, for example when the buffer was already empty or closed,
        // so no stats or log entry follow.
        if (bytes <= 0) return;
        VramStats.FREED.addAndGet(bytes);
        // Logged once per run; the flag is volatile because free may reach here from the render
        // call as well as directly.
        if (!logged) {
            logged = true;
            LOGGER.info("stale section meshes -> freed (-Dgeneratoraccelerator2.freeSectionBuffers=false keeps them)");
        }
    }

    private SectionBuffers() {}

    /** Implemented by VertexBufferMixin. */
    public interface Buffer {
        /** Number of uploads performed; lets an asynchronous free detect a newer upload. */
        long ga2$uploads();

        /** Empties the GL buffers on the render thread and returns the freed bytes. */
        long ga2$free();
    }

    /** Implemented by RenderSectionBuffersMixin. */
    public interface Section {
        /** Nanoseconds when the section was last visible on screen. */
        long ga2$seen();

        int ga2$seenX();

        int ga2$seenZ();

        void ga2$seen(long nanos, int cameraX, int cameraZ);

        /** The section's mesh has been freed and must be rebuilt before it is drawn again. */
        boolean ga2$evicted();

        void ga2$evicted(boolean evicted);
    }
}
