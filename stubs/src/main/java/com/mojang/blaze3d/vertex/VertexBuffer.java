// Stand-in for blaze3d's VertexBuffer: a GL vertex and index buffer; there is no GL context here.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    /** Unbinds the current vertex array; nothing is bound without a GL context. */
    public static void unbind() {
    }
}
