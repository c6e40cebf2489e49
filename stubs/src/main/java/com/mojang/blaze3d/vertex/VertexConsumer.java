// Stand-in for blaze3d's VertexConsumer: takes the vertices being drawn (only passed along here).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
