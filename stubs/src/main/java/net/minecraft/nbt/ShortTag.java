// Stand-in for Minecraft's ShortTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {
    public static final TagType<ShortTag> TYPE = new TagType<>() {
        @Override public ShortTag load(java.io.DataInput in) throws IOException { return new ShortTag(in.readShort()); }
        @Override public String getName() { return "SHORT"; }
    };

    /**
     * Always a new tag here; Minecraft reuses cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public TagType<ShortTag> getType() { return TYPE; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
}
