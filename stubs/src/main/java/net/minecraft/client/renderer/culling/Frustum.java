// Stand-in for Minecraft's Frustum: the camera's view volume (only passed along here).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
