// Stand-in for Minecraft's StructureStart: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    private final Structure structure;
    private final BoundingBox boundingBox;

    /** A start without pieces has no box and is not valid. */
    public StructureStart(Structure structure, BoundingBox boundingBox) {
        this.structure = structure;
        this.boundingBox = boundingBox;
    }

    public boolean isValid() { return boundingBox != null; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public Structure getStructure() { return structure; }
}
