// Stand-in for Minecraft's NbtOps: the NBT format as a DynamicOps; only the members this project calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }
}
