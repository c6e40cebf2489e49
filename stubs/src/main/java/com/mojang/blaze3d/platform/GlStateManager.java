// Stand-in for blaze3d's GlStateManager: the GL buffer calls this project makes; there is no GL context here, so they do nothing.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glBufferData(int target, long size, int usage) {
    }
}
