package dev.milemex.generatoraccelerator2.parallellight;

/**
 * Lets {@link ParallelLight} learn how busy a dimension's light thread is.
 *
 * <p>Implemented by the light engine of the server's {@link net.minecraft.server.level.ServerChunkCache}.
 * {@link ParallelLight} only splits a batch into parallel work while the light thread is busy enough; below that the
 * helpers would only take processor time from world generation.
 */
public interface LightLoad {

    /** Share of time the thread that processes this dimension's light tasks is busy, in {@code [0, 1]}. */
    double ga2pl$busy();
}
