// Stand-in for Minecraft's ByteTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    public static final TagType<ByteTag> TYPE = new TagType<>() {
        @Override public ByteTag load(java.io.DataInput in) throws IOException { return new ByteTag(in.readByte()); }
        @Override public String getName() { return "BYTE"; }
    };

    /**
     * Makes a new tag on each call; Minecraft returns a cached instance.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public TagType<ByteTag> getType() { return TYPE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
