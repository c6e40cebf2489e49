// Stand-in for Minecraft's DiscreteVoxelShape: a grid of filled and empty cells.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    /**
     * Accepts any sizes, while Minecraft's constructor throws on a negative one.
     */
    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public int getXSize() { return xSize; }
    public int getYSize() { return ySize; }
    public int getZSize() { return zSize; }

    public abstract boolean isFull(int x, int y, int z);

    public abstract void fill(int x, int y, int z);
}
