package dev.milemex.generatoraccelerator2.gpu.cl;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The OpenCL calls GA2 makes, free of any binding's types: {@link ClLoader} loads the
 * implementation in an isolated class loader, so everything here must be JDK types. Handles are raw
 * cl_* pointers as {@code long}; 0 means none. Failures throw {@link ClException}.
 */
public interface ClApi {

    /** The GPU devices of every platform, or every device when {@code all} is set. */
    List<ClDeviceInfo> devices(boolean all);

    /**
     * Returns the raw cl_context handle for this one device.
     */
    long createContext(long platform, long device);

    /**
     * Pass profiling true for any queue whose events go to eventNanos.
     */
    long createQueue(long context, long device, boolean profiling);

    /** Builds a program from source; the build log is appended to {@code log} when it is not null. */
    long buildProgram(long context, long device, String source, String options, StringBuilder log);

    /** Builds a program from a binary returned by {@link #programBinary}. */
    long buildProgramFromBinary(long context, long device, byte[] binary, String options, StringBuilder log);

    /** The program's binary for its first device, or an empty array. */
    byte[] programBinary(long program);

    /**
     * name is the kernel function's name in the built program.
     */
    long createKernel(long program, String name);

    /** A buffer of {@code bytes}; {@code flags} are the raw CL_MEM bits (1 read-write, 2 write-only, 4 read-only). */
    long createBuffer(long context, long flags, long bytes);

    /** A buffer holding a copy of {@code data}. */
    long createBuffer(long context, long flags, ByteBuffer data);

    /** A host-mapped buffer of {@code bytes}; its handle is stored in {@code memOut[0]}. */
    ByteBuffer pinned(long context, long queue, long bytes, long[] memOut);

    /** Unmaps and releases a buffer from {@link #pinned}. */
    void unpin(long queue, long mem, ByteBuffer mapped);

    /** Returns the write's event, or 0 when blocking. */
    long write(long queue, long mem, boolean blocking, long offset, ByteBuffer data);

    /** Returns the read's event, or 0 when blocking. */
    long read(long queue, long mem, boolean blocking, long offset, ByteBuffer into);

    /**
     * Returns the copy's event; offsets and length are in bytes.
     */
    long copy(long queue, long src, long dst, long srcOffset, long dstOffset, long bytes);

    /**
     * index is the kernel argument's zero-based position.
     */
    void argMem(long kernel, int index, long mem);

    void argInt(long kernel, int index, int value);

    void argLong(long kernel, int index, long value);

    /** Enqueues a 1-D launch and returns its event; {@code local <= 0} lets the runtime choose. */
    long launch(long queue, long kernel, long global, long local);

    /** As {@link #launch(long, long, long, long)}, after the event {@code after} (0: none). */
    long launch(long queue, long kernel, long global, long local, long after);

    /**
     * Enqueues a barrier that waits for the event after and returns the barrier's own event.
     */
    long barrier(long queue, long after);

    /** The event's CL status: 0 complete, above 0 pending, below 0 an error. */
    int eventStatus(long event);

    /**
     * Blocks the calling thread until the event completes.
     */
    void waitFor(long event);

    /** Run whenever an event registered with {@link #wakeOnComplete} completes. */
    void setWaker(Runnable waker);

    /**
     * Registers the event so the waker given to setWaker runs once it completes.
     */
    void wakeOnComplete(long event);

    /** The event's run time from its profiling info (the queue must profile). */
    long eventNanos(long event);

    /**
     * In OpenCL, flush only submits the queued commands; finish blocks until they have all
     * completed.
     */
    void flush(long queue);

    void finish(long queue);

    /**
     * Every event, buffer, kernel, program, queue and context obtained here is released through
     * its matching method.
     */
    void releaseEvent(long event);

    void releaseMem(long mem);

    void releaseKernel(long kernel);

    void releaseProgram(long program);

    void releaseQueue(long queue);

    void releaseContext(long context);

    String lwjglVersion();
}
