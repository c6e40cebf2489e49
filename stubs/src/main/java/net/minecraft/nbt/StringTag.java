// Stand-in for Minecraft's StringTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>() {
        @Override public StringTag load(java.io.DataInput in) throws IOException { return new StringTag(in.readUTF()); }
        @Override public String getName() { return "STRING"; }
    };

    /**
     * Minecraft shares one tag for empty text; this stub never does.
     */
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public TagType<StringTag> getType() { return TYPE; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
}
