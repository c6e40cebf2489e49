// Stand-in for Minecraft's TagType: the kind of a tag and how its payload is read.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public interface TagType<T extends Tag> {
    T load(DataInput in) throws IOException;

    String getName();
}
