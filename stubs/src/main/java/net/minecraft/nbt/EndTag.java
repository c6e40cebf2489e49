// Stand-in for Minecraft's EndTag: the empty tag.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    public static final TagType<EndTag> TYPE = new TagType<>() {
        @Override public EndTag load(java.io.DataInput in) { return INSTANCE; }
        @Override public String getName() { return "END"; }
    };

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public TagType<EndTag> getType() { return TYPE; }
    @Override public EndTag copy() { return this; }
    @Override public void write(DataOutput out) {}
}
