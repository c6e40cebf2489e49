// Stand-in for Minecraft's NbtIo: reads and writes a named root compound in the binary NBT form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    /** Reads a root tag; the root must be a compound. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id == Tag.TAG_END) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        Tag tag = typeOf(id).load(in);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    /** Writes {@code tag} as the root, with an empty name. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    static TagType<?> typeOf(byte id) throws IOException {
        return switch (id) {
            case Tag.TAG_BYTE -> ByteTag.TYPE;
            case Tag.TAG_SHORT -> ShortTag.TYPE;
            case Tag.TAG_INT -> IntTag.TYPE;
            case Tag.TAG_STRING -> StringTag.TYPE;
            case Tag.TAG_LIST -> ListTag.TYPE;
            case Tag.TAG_COMPOUND -> CompoundTag.TYPE;
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.TYPE;
            // Other ids throw here, unlike Minecraft, which reads every NBT tag type.
            default -> throw new IOException("Tag type " + id + " is not held by this stand-in");
        };
    }
}
