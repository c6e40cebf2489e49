// Stand-in for blaze3d's RenderCall: work to run on the render thread.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
