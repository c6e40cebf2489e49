/*
 * Checks two things the view code relies on: that SectionBuffers.evictHidden frees the buffers of
 * sections hidden too long and far from the camera while keeping the rest, and that RenderThreads
 * gives meshing and the visibility graph executors of their own. The nested HeldBuffer and Section
 * classes let each test set the bytes a section holds and when and where it was last seen. Each
 * test then reads back what evictHidden changed.
 */
package dev.milemex.generatoraccelerator2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.TracingExecutor;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * LevelRendererEvictMixin runs SectionBuffers.evictHidden at the start of each compileSections; the mesh and graph
 * mixins swap vanilla's executor for RenderThreads'.
 */
class SectionBuffersTest {

    /** A vertex buffer with VertexBufferMixin's part: the bytes it holds until freed. */
    static final class HeldBuffer extends VertexBuffer implements SectionBuffers.Buffer {
        long bytes;
        HeldBuffer(long bytes) { this.bytes = bytes; }
        @Override public long ga2$uploads() { return 1; }
        /**
         * Hands back what was held and zeroes it, so a second free returns 0 and held() of the
         * section drops to 0.
         */
        @Override public long ga2$free() { long b = bytes; bytes = 0; return b; }
    }

    /** A compiled section with RenderSectionBuffersMixin's part: when and where it was last seen. */
    static final class Section extends SectionRenderDispatcher.RenderSection implements SectionBuffers.Section {
        final Map<RenderType, HeldBuffer> buffers = new HashMap<>();
        long seen;
        int seenX;
        int seenZ;
        boolean evicted;

        Section(SectionRenderDispatcher dispatcher, BlockPos origin) {
            dispatcher.super(origin);
            // One 1000-byte buffer per chunk layer; the 5000 totals asserted below follow from
            // chunkBufferLayers listing five layers.
            for (RenderType layer : RenderType.chunkBufferLayers()) buffers.put(layer, new HeldBuffer(1000));
        }

        @Override public VertexBuffer getBuffer(RenderType layer) { return buffers.get(layer); }
        @Override public SectionRenderDispatcher.CompiledSection getCompiled() {
            // A new compiled section listing every chunk layer, built on each call.
            return new SectionRenderDispatcher.CompiledSection(Set.copyOf(RenderType.chunkBufferLayers()));
        }
        @Override public long ga2$seen() { return seen; }
        @Override public int ga2$seenX() { return seenX; }
        @Override public int ga2$seenZ() { return seenZ; }
        /**
         * Stores a System.nanoTime value and the position the section was seen from; after
         * evictHidden marks a visible section, the test reads back 320, the camera's block x.
         */
        @Override public void ga2$seen(long nanos, int x, int z) { seen = nanos; seenX = x; seenZ = z; }
        @Override public boolean ga2$evicted() { return evicted; }
        @Override public void ga2$evicted(boolean e) { evicted = e; }
        long held() { return buffers.values().stream().mapToLong(b -> b.bytes).sum(); }
    }

    @Test
    void meshesOfSectionsLongOutOfViewAndFarBehindTheCameraAreFreed() {
        SectionRenderDispatcher dispatcher = new SectionRenderDispatcher();
        Section visible = new Section(dispatcher, new BlockPos(320, 64, 0));
        // At the origin, 320 blocks (20 chunks) west of the camera and hidden past the limit: the
        // only section expected to be freed.
        Section behind = new Section(dispatcher, new BlockPos(0, 64, 0));
        Section recent = new Section(dispatcher, new BlockPos(16, 64, 0));
        // Only 16 blocks (one chunk) off the camera in x and z and hidden as long as behind, yet
        // kept for lying close.
        Section near = new Section(dispatcher, new BlockPos(304, 64, 16));
        long now = System.nanoTime();
        // One second more than EVICT_HIDDEN_SECONDS before now, so these sections count as hidden
        // for just over the limit.
        long hidden = now - (RenderThreads.EVICT_HIDDEN_SECONDS + 1) * 1_000_000_000L;
        // last seen from the origin; the camera has since moved 20 chunks east
        behind.ga2$seen(hidden, 0, 0);
        recent.ga2$seen(now, 0, 0);
        near.ga2$seen(hidden, 0, 0);
        // VramStats.EVICTED is a running total shared across calls, so the test compares against
        // its value before the call rather than zero.
        long evicted = VramStats.EVICTED.get();

        Vec3 camera = new Vec3(320, 70, 0);
        // The list holds the sections in view this frame; the array holds every section
        // evictHidden may free.
        SectionBuffers.evictHidden(List.of(visible), new SectionRenderDispatcher.RenderSection[] {visible, behind, recent, near}, camera);

        assertTrue(behind.evicted);
        assertEquals(0, behind.held());
        // Only behind's five 1000-byte buffers were added to the total.
        assertEquals(evicted + 5000, VramStats.EVICTED.get());
        // seen lately, lying within EVICT_MIN_CHUNKS of the camera, or visible: kept
        assertEquals(5000, recent.held());
        assertEquals(5000, near.held());
        assertEquals(5000, visible.held());
        assertEquals(320, visible.seenX);

        // back in view: marked seen and no longer evicted, so it is rebuilt
        SectionBuffers.evictHidden(List.of(behind), null, camera);
        assertFalse(behind.evicted);
        assertEquals(320, behind.seenX);
    }

    @Test
    void meshingAndTheVisibilityGraphRunOnPoolsOfTheirOwn() throws Exception {
        // A one-thread vanilla executor, whose service is shut down in finally so no thread
        // outlives the test.
        TracingExecutor vanilla = new TracingExecutor(Executors.newSingleThreadExecutor());
        try {
            TracingExecutor mesh = RenderThreads.mesh(vanilla);
            TracingExecutor graph = RenderThreads.graph(vanilla);
            assertNotSame(vanilla, mesh);
            // A second call with the same vanilla executor returns the same pool, so each mixin
            // gets one pool however often it asks.
            assertSame(mesh, RenderThreads.mesh(vanilla));
            assertSame(graph, RenderThreads.graph(vanilla));
            // The thread name shows the task ran on a mesh pool thread, not on the vanilla one.
            assertTrue(CompletableFuture.supplyAsync(() -> Thread.currentThread().getName(), mesh)
                    .get(10, TimeUnit.SECONDS).startsWith("GA2 Section Mesh #"));
            // The first graph task lands on thread #1, so the graph pool numbers its threads apart
            // from the mesh pool.
            assertEquals("GA2 Section Graph #1", CompletableFuture.supplyAsync(() -> Thread.currentThread().getName(), graph)
                    .get(10, TimeUnit.SECONDS));
        } finally {
            vanilla.service().shutdown();
        }
    }
}
