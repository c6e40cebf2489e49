// Stand-in for Minecraft's SectionRenderDispatcher: compiles and holds the sections' meshes.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    /** One section's meshes: a buffer per layer, what its last compile produced, and whether it needs a new one. */
    public class RenderSection {
        private final BlockPos origin;
        private final Map<RenderType, VertexBuffer> buffers = new ConcurrentHashMap<>();
        private volatile CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;
        private boolean playerChanged;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public VertexBuffer getBuffer(RenderType layer) {
            return buffers.computeIfAbsent(layer, l -> new VertexBuffer());
        }

        /** Marks the section for a new compile. */
        public void setDirty(boolean playerChanged) {
            this.playerChanged = this.dirty && this.playerChanged || playerChanged;
            this.dirty = true;
        }
    }

    /** What a section's compile produced: the layers that hold blocks. */
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection(Set.of());

        private final Set<RenderType> hasBlocks;

        public CompiledSection(Set<RenderType> hasBlocks) {
            this.hasBlocks = Set.copyOf(hasBlocks);
        }

        public boolean isEmpty(RenderType layer) {
            return !hasBlocks.contains(layer);
        }
    }
}
