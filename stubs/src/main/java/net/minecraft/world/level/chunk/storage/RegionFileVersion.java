// Stand-in for Minecraft's RegionFileVersion: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** How a chunk's payload in a region file is compressed, by the id byte stored before it. */
public class RegionFileVersion {
    public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, "gzip", GZIPInputStream::new);
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2, "deflate", InflaterInputStream::new);
    public static final RegionFileVersion VERSION_NONE = new RegionFileVersion(3, "none", in -> in);
    private static volatile RegionFileVersion selected = VERSION_DEFLATE;

    private final int id;
    private final String name;
    private final Wrapper inputWrapper;

    private RegionFileVersion(int id, String name, Wrapper inputWrapper) {
        this.id = id;
        this.name = name;
        this.inputWrapper = inputWrapper;
    }

    /** The version new chunks are written with. */
    public static RegionFileVersion getSelected() { return selected; }

    public static RegionFileVersion fromId(int id) {
        return switch (id) {
            case 1 -> VERSION_GZIP;
            case 2 -> VERSION_DEFLATE;
            case 3 -> VERSION_NONE;
            // Id 4, LZ4 in Minecraft, gives null here.
            default -> null;
        };
    }

    public int getId() { return id; }

    public InputStream wrap(InputStream in) throws IOException { return inputWrapper.wrap(in); }

    @Override
    public String toString() { return name; }

    @FunctionalInterface
    private interface Wrapper {
        InputStream wrap(InputStream in) throws IOException;
    }
}
