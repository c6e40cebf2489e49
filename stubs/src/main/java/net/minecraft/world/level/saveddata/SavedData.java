// Stand-in for Minecraft's SavedData: only the members this project calls.
package net.minecraft.world.level.saveddata;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Data of a level kept in a file of its own. */
public abstract class SavedData {
    /** Writes the data into {@code tag} and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    /** Writes the data, under "data", to the file. */
    public void save(File file, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("data", save(new CompoundTag(), registries));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Uncompressed and without DataVersion, unlike Minecraft's gzipped save.
            NbtIo.write(tag, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
