// Stand-in for Minecraft's RenderType: a render layer, by name.
package net.minecraft.client.renderer;

import java.util.List;

public class RenderType {
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(new RenderType("solid"),
            new RenderType("cutout_mipped"), new RenderType("cutout"), new RenderType("translucent"),
            new RenderType("tripwire"));

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /** The layers a section's meshes are built in. */
    public static List<RenderType> chunkBufferLayers() {
        return CHUNK_BUFFER_LAYERS;
    }

    @Override
    public String toString() {
        return name;
    }
}
