// Stand-in for Minecraft's ToFloatFunction: only the members this project calls.
package net.minecraft.util;

public interface ToFloatFunction<C> {
    float apply(C context);

    float minValue();

    float maxValue();
}
