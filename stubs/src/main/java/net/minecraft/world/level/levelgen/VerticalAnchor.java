// Stand-in for Minecraft's VerticalAnchor: a y level; the project names only absolute ones.
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(int y) {
        return new Absolute(y);
    }

    record Absolute(int y) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return y;
        }
    }
}
