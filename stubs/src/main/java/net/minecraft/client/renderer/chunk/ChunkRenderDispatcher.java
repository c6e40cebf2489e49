// Stand-in for Minecraft's ChunkRenderDispatcher, the older name of SectionRenderDispatcher.
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
    /** One section's meshes. */
    public class RenderChunk {
    }
}
