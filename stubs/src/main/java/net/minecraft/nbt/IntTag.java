// Stand-in for Minecraft's IntTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    public static final TagType<IntTag> TYPE = new TagType<>() {
        @Override public IntTag load(java.io.DataInput in) throws IOException { return new IntTag(in.readInt()); }
        @Override public String getName() { return "INT"; }
    };

    /**
     * Always a new tag here; Minecraft reuses cached tags for small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }
    @Override public TagType<IntTag> getType() { return TYPE; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
