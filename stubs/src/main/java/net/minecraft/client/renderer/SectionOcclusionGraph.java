// Stand-in for Minecraft's SectionOcclusionGraph: which sections the camera can see (a mixin target here).
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    /** One built visibility graph. */
    public static class GraphState {
    }
}
