// Stand-in for Minecraft's ViewArea: the grid of render sections around the camera.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class ViewArea {
    public SectionRenderDispatcher.RenderSection[] sections;
}
