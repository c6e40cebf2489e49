/*
 * Implements ClApi on top of LWJGL's OpenCL bindings, passing native handles around as plain longs
 * and turning failed return codes into ClException. devices enumerates platform and device pairs,
 * which feed createContext and createQueue. Programs are built from source or from a binary and
 * then yield kernels, and buffers are either created or pinned. write, read, copy, launch and
 * barrier enqueue work and return event handles. The caller waits on these, polls them, profiles
 * them or registers them for a wake-up, and later releases them. The only shared mutable state is
 * the volatile waker and the lazily created event callback, and each release method ignores a zero
 * handle.
 */
package dev.milemex.generatoraccelerator2.gpu.cl.lwjgl;

import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.Version;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CL11;
import org.lwjgl.opencl.CL12;
import org.lwjgl.opencl.CLEventCallback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * {@link ClApi} backed by LWJGL's OpenCL bindings (org.lwjgl.opencl).
 */
public final class LwjglCl implements ClApi {
    /**
     * This query is not exposed by CL10. It is read as an int, and any non-zero value is reported
     * as true.
     */
    private static final int CL_DEVICE_HOST_UNIFIED_MEMORY = 0x1035;

    /** Run whenever an event registered through {@link #wakeOnComplete} completes. */
    private volatile Runnable waker;
    /** One completion callback shared by every wake-on-complete registration. It is created once and never
     *  freed, so the native side can never invoke a callback that has already been released. */
    private volatile CLEventCallback callback;

    /**
     * Keeps the OpenCL error code inside the exception so callers can inspect it.
     */
    private static void check(final int rc, final String what) {
        if (rc != CL10.CL_SUCCESS) {
            throw new ClException(what + " failed: OpenCL error " + rc, rc);
        }
    }

    /**
     * all selects every device type, otherwise only GPUs are listed. Results are ordered by
     * platform and then by device. With no platforms the list is empty, and a platform whose
     * device query fails or finds none is skipped. For each device, a string field is empty if its
     * query fails and a numeric field is 0 if its query fails.
     */
    @Override
    public List<ClDeviceInfo> devices(final boolean all) {
        final List<ClDeviceInfo> out = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer n = stack.mallocInt(1);
            if (CL10.clGetPlatformIDs(null, n) != CL10.CL_SUCCESS || n.get(0) == 0) {
                return out;
            }
            final PointerBuffer platforms = stack.mallocPointer(n.get(0));
            check(CL10.clGetPlatformIDs(platforms, (IntBuffer) null), "clGetPlatformIDs");
            final long type = all ? CL10.CL_DEVICE_TYPE_ALL : CL10.CL_DEVICE_TYPE_GPU;
            for (int p = 0; p < platforms.capacity(); p++) {
                final long platform = platforms.get(p);
                final IntBuffer dn = stack.mallocInt(1);
                if (CL10.clGetDeviceIDs(platform, type, null, dn) != CL10.CL_SUCCESS || dn.get(0) == 0) {
                    continue;
                }
                final PointerBuffer devices = stack.mallocPointer(dn.get(0));
                if (CL10.clGetDeviceIDs(platform, type, devices, (IntBuffer) null) != CL10.CL_SUCCESS) {
                    continue;
                }
                // Read once per platform and shared by all of its devices. The value is "?" if the
                // query fails.
                final String platformName = platformString(platform, CL10.CL_PLATFORM_NAME);
                for (int d = 0; d < devices.capacity(); d++) {
                    final long device = devices.get(d);
                    // The arguments are positional and must stay in the same order as the
                    // ClDeviceInfo constructor's parameters.
                    out.add(new ClDeviceInfo(
                            platform, device, platformName,
                            deviceString(device, CL10.CL_DEVICE_NAME),
                            deviceString(device, CL10.CL_DEVICE_VENDOR),
                            deviceString(device, CL10.CL_DEVICE_VERSION),
                            deviceString(device, CL10.CL_DRIVER_VERSION),
                            deviceString(device, CL10.CL_DEVICE_EXTENSIONS),
                            deviceLong(device, CL10.CL_DEVICE_TYPE),
                            deviceInt(device, CL10.CL_DEVICE_MAX_COMPUTE_UNITS),
                            deviceLong(device, CL10.CL_DEVICE_GLOBAL_MEM_SIZE),
                            deviceLong(device, CL10.CL_DEVICE_MAX_MEM_ALLOC_SIZE),
                            deviceLong(device, 4146),
                            deviceInt(device, CL_DEVICE_HOST_UNIFIED_MEMORY) != 0));
                }
            }
        }
        return out;
    }

    @Override
    public long createContext(final long platform, final long device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            // Zero-terminated property list selecting the platform. flip rewinds it so the runtime
            // reads it from the start.
            final PointerBuffer props = stack.mallocPointer(3)
                    .put(CL10.CL_CONTEXT_PLATFORM).put(platform).put(0).flip();
            final long context = CL10.clCreateContext(props, device, null, 0L, err);
            check(err.get(0), "clCreateContext");
            return context;
        }
    }

    @Override
    public long createQueue(final long context, final long device, final boolean profiling) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            // Profiling must be enabled here for eventNanos to work on this queue's events. No
            // out-of-order flag is set, so the queue runs commands in order.
            final long props = profiling ? CL10.CL_QUEUE_PROFILING_ENABLE : 0L;
            final long queue = CL10.clCreateCommandQueue(context, device, props, err);
            check(err.get(0), "clCreateCommandQueue");
            return queue;
        }
    }

    /**
     * The program is handed to finishBuild, so the log is appended whether or not the build
     * succeeds, and a failed program is released before the throw.
     */
    @Override
    public long buildProgram(final long context, final long device, final String source,
                             final String options, final StringBuilder log) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            final long program = CL10.clCreateProgramWithSource(context, source, err);
            check(err.get(0), "clCreateProgramWithSource");
            return finishBuild(program, device, options, log);
        }
    }

    @Override
    public long buildProgramFromBinary(final long context, final long device, final byte[] binary,
                                       final String options, final StringBuilder log) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            final IntBuffer status = stack.mallocInt(1);
            // A program created from a binary must still be built before its kernels can be used.
            final ByteBuffer bin = MemoryUtil.memAlloc(binary.length);
            try {
                bin.put(binary).flip();
                final PointerBuffer devices = stack.mallocPointer(1).put(0, device);
                final PointerBuffer lengths = stack.mallocPointer(1).put(0, binary.length);
                final PointerBuffer binaries = stack.mallocPointer(1).put(0, MemoryUtil.memAddress(bin));
                final long program = CL10.clCreateProgramWithBinary(context, devices, lengths, binaries, status, err);
                check(err.get(0), "clCreateProgramWithBinary");
                // The per-device binary status is separate from the call's error code. The program
                // is released before throwing so the failed handle is not returned.
                if (status.get(0) != CL10.CL_SUCCESS) {
                    CL10.clReleaseProgram(program);
                    throw new ClException("binary rejected: status " + status.get(0), status.get(0));
                }
                return finishBuild(program, device, options, log);
            } finally {
                MemoryUtil.memFree(bin);
            }
        }
    }

    /**
     * The log is read and appended before the return code is checked, so the caller gets build
     * warnings on success and the full log on failure. The caller owns the program only when this
     * method returns normally.
     */
    private long finishBuild(final long program, final long device, final String options, final StringBuilder log) {
        final int rc = CL10.clBuildProgram(program, device, options, null, 0L);
        final String text = buildLog(program, device);
        if (log != null) {
            log.append(text);
        }
        if (rc != CL10.CL_SUCCESS) {
            CL10.clReleaseProgram(program);
            throw new ClException("clBuildProgram failed (" + rc + "):\n" + text, rc);
        }
        return program;
    }

    /**
     * Same size-then-data read as in the build worker. A size of 0 or 1 means an empty log, and
     * the trailing NUL is dropped.
     */
    private static String buildLog(final long program, final long device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer size = stack.mallocPointer(1);
            CL10.clGetProgramBuildInfo(program, device, CL10.CL_PROGRAM_BUILD_LOG, (ByteBuffer) null, size);
            final int n = (int) size.get(0);
            if (n <= 1) {
                return "";
            }
            final ByteBuffer buf = MemoryUtil.memAlloc(n);
            try {
                CL10.clGetProgramBuildInfo(program, device, CL10.CL_PROGRAM_BUILD_LOG, buf, null);
                return MemoryUtil.memUTF8(buf, n - 1);
            } finally {
                MemoryUtil.memFree(buf);
            }
        }
    }

    /**
     * Assumes a single-device program, so one size entry. A reported size of 0 yields an empty
     * array instead of a second query.
     */
    @Override
    public byte[] programBinary(final long program) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer sizes = stack.mallocPointer(1);
            check(CL10.clGetProgramInfo(program, CL10.CL_PROGRAM_BINARY_SIZES, sizes, null), "clGetProgramInfo(sizes)");
            final int n = (int) sizes.get(0);
            if (n <= 0) {
                return new byte[0];
            }
            final ByteBuffer buf = MemoryUtil.memAlloc(n);
            try {
                final PointerBuffer ptrs = stack.mallocPointer(1).put(0, MemoryUtil.memAddress(buf));
                check(CL10.clGetProgramInfo(program, CL10.CL_PROGRAM_BINARIES, ptrs, null), "clGetProgramInfo(binaries)");
                final byte[] out = new byte[n];
                buf.get(out);
                return out;
            } finally {
                MemoryUtil.memFree(buf);
            }
        }
    }

    @Override
    public long createKernel(final long program, final String name) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            final long k = CL10.clCreateKernel(program, name, err);
            check(err.get(0), "clCreateKernel " + name);
            return k;
        }
    }

    /**
     * A request below 16 bytes, including 0, is raised to 16, so bytes=0 allocates 16 and
     * bytes=100 allocates 100. The error message still shows the requested size.
     */
    @Override
    public long createBuffer(final long context, final long flags, final long bytes) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            final long mem = CL10.clCreateBuffer(context, flags, Math.max(16, bytes), err);
            check(err.get(0), "clCreateBuffer(" + bytes + ")");
            return mem;
        }
    }

    @Override
    public long createBuffer(final long context, final long flags, final ByteBuffer data) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            // COPY_HOST_PTR is added so the runtime copies data's remaining bytes at creation, and
            // that count sets the buffer size.
            final long mem = CL10.clCreateBuffer(context, flags | CL10.CL_MEM_COPY_HOST_PTR, data, err);
            check(err.get(0), "clCreateBuffer(data)");
            return mem;
        }
    }

    /**
     * Creates a host-allocated buffer and maps it with a blocking read-write map, so the returned
     * view is usable at once. The handle is passed back in memOut[0], which needs at least one
     * slot, and must later be given to unpin with the same view. Sizes below 16 are raised as in
     * createBuffer. If mapping fails, the buffer is released before throwing.
     */
    @Override
    public ByteBuffer pinned(final long context, final long queue, final long bytes, final long[] memOut) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer err = stack.mallocInt(1);
            final long size = Math.max(16, bytes);
            final long mem = CL10.clCreateBuffer(context, CL10.CL_MEM_READ_WRITE | CL10.CL_MEM_ALLOC_HOST_PTR, size, err);
            check(err.get(0), "clCreateBuffer(pinned " + bytes + ")");
            final ByteBuffer b = CL10.clEnqueueMapBuffer(queue, mem, true,
                    CL10.CL_MAP_READ | CL10.CL_MAP_WRITE, 0L, size, null, null, err, null);
            if (err.get(0) != CL10.CL_SUCCESS || b == null) {
                CL10.clReleaseMemObject(mem);
                throw new ClException("clEnqueueMapBuffer failed: OpenCL error " + err.get(0), err.get(0));
            }
            memOut[0] = mem;
            // Switches from Java's default big-endian order so multi-byte accessors use the host's
            // byte order.
            return b.order(ByteOrder.nativeOrder());
        }
    }

    /**
     * The unmap is enqueued before the release. A zero handle is ignored.
     */
    @Override
    public void unpin(final long queue, final long mem, final ByteBuffer mapped) {
        if (mem != 0L) {
            CL10.clEnqueueUnmapMemObject(queue, mem, mapped, null, null);
            CL10.clReleaseMemObject(mem);
        }
    }

    /**
     * A blocking write returns 0 and creates no event. A non-blocking write returns an event that
     * the caller must release, and data must stay unchanged until that event completes. The
     * transfer length is data's remaining bytes.
     */
    @Override
    public long write(final long queue, final long mem, final boolean blocking, final long offset, final ByteBuffer data) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer event = blocking ? null : stack.mallocPointer(1);
            check(CL10.clEnqueueWriteBuffer(queue, mem, blocking, offset, data, null, event), "clEnqueueWriteBuffer");
            return blocking ? 0L : event.get(0);
        }
    }

    /**
     * Same contract as write, in the other direction. into must not be read until the returned
     * event completes.
     */
    @Override
    public long read(final long queue, final long mem, final boolean blocking, final long offset, final ByteBuffer into) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer event = blocking ? null : stack.mallocPointer(1);
            check(CL10.clEnqueueReadBuffer(queue, mem, blocking, offset, into, null, event), "clEnqueueReadBuffer");
            return blocking ? 0L : event.get(0);
        }
    }

    @Override
    public long copy(final long queue, final long src, final long dst,
                     final long srcOffset, final long dstOffset, final long bytes) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // An event is always requested, so the caller must always release it.
            final PointerBuffer event = stack.mallocPointer(1);
            check(CL10.clEnqueueCopyBuffer(queue, src, dst, srcOffset, dstOffset, bytes, null, event),
                    "clEnqueueCopyBuffer");
            return event.get(0);
        }
    }

    /**
     * The memory handle is passed as a pointer-sized argument value.
     */
    @Override
    public void argMem(final long kernel, final int index, final long mem) {
        check(CL10.clSetKernelArg1p(kernel, index, mem), "clSetKernelArg " + index);
    }

    @Override
    public void argInt(final long kernel, final int index, final int value) {
        check(CL10.clSetKernelArg1i(kernel, index, value), "clSetKernelArg " + index);
    }

    @Override
    public void argLong(final long kernel, final int index, final long value) {
        check(CL10.clSetKernelArg1l(kernel, index, value), "clSetKernelArg " + index);
    }

    @Override
    public long launch(final long queue, final long kernel, final long global, final long local) {
        // Same as the five-argument form with no dependency.
        return launch(queue, kernel, global, local, 0L);
    }

    @Override
    public long launch(final long queue, final long kernel, final long global, final long local, final long after) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A local size of 0 or less passes no local size, so the runtime picks one, and l=1
            // leaves global unchanged. Otherwise global is rounded up to a multiple of local. For
            // example, global=1000 and local=256 gives ((1000+255)/256)*256 = 1024, so 24 extra
            // work items also run.
            final long l = local <= 0 ? 1 : local;
            final PointerBuffer g = stack.mallocPointer(1).put(0, ((global + l - 1) / l) * l);
            final PointerBuffer lo = local <= 0 ? null : stack.mallocPointer(1).put(0, local);
            // after=0 means no wait list. Otherwise the kernel starts only once that event
            // completes.
            final PointerBuffer wait = after == 0L ? null : stack.mallocPointer(1).put(0, after);
            final PointerBuffer event = stack.mallocPointer(1);
            check(CL10.clEnqueueNDRangeKernel(queue, kernel, 1, null, g, lo, wait, event),
                    "clEnqueueNDRangeKernel");
            return event.get(0);
        }
    }

    @Override
    public long barrier(final long queue, final long after) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer wait = after == 0L ? null : stack.mallocPointer(1).put(0, after);
            final PointerBuffer event = stack.mallocPointer(1);
            if (after == 0L) {
                // No event to wait on: enqueue a marker instead of a barrier.
                check(CL12.clEnqueueMarkerWithWaitList(queue, null, event), "clEnqueueMarkerWithWaitList");
            } else {
                check(CL12.clEnqueueBarrierWithWaitList(queue, wait, event), "clEnqueueBarrierWithWaitList");
            }
            return event.get(0);
        }
    }

    @Override
    public int eventStatus(final long event) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer v = stack.mallocInt(1);
            check(CL10.clGetEventInfo(event, CL10.CL_EVENT_COMMAND_EXECUTION_STATUS, v, null), "clGetEventInfo");
            return v.get(0);
        }
    }

    @Override
    public void waitFor(final long event) {
        check(CL10.clWaitForEvents(event), "clWaitForEvents");
    }

    @Override
    public void setWaker(final Runnable waker) {
        this.waker = waker;
    }

    @Override
    public void wakeOnComplete(final long event) {
        // Double-checked creation on the volatile field makes concurrent first calls share one
        // callback. The callback reads waker only when it fires, so a later setWaker redirects
        // wake-ups for events that are already registered.
        CLEventCallback cb = callback;
        if (cb == null) {
            synchronized (this) {
                if ((cb = callback) == null) {
                    // Runs on an OpenCL runtime thread and only invokes the current waker.
                    cb = CLEventCallback.create((event2, status, user) -> {
                        final Runnable w = waker;
                        if (w != null) {
                            w.run();
                        }
                    });
                    callback = cb;
                }
            }
        }
        // The event handle is not passed to the callback as user data, so the waker cannot tell
        // which event completed.
        check(CL11.clSetEventCallback(event, CL10.CL_COMPLETE, cb, 0L), "clSetEventCallback");
    }

    @Override
    public long eventNanos(final long event) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final LongBuffer start = stack.mallocLong(1);
            final LongBuffer end = stack.mallocLong(1);
            check(CL10.clGetEventProfilingInfo(event, CL10.CL_PROFILING_COMMAND_START, start, null), "profiling start");
            check(CL10.clGetEventProfilingInfo(event, CL10.CL_PROFILING_COMMAND_END, end, null), "profiling end");
            return end.get(0) - start.get(0);
        }
    }

    @Override
    public void flush(final long queue) {
        check(CL10.clFlush(queue), "clFlush");
    }

    @Override
    public void finish(final long queue) {
        check(CL10.clFinish(queue), "clFinish");
    }

    /**
     * This and the other release methods skip a zero handle, so fields that were never set can be
     * passed in directly.
     */
    @Override
    public void releaseEvent(final long event) {
        if (event != 0L) {
            CL10.clReleaseEvent(event);
        }
    }

    @Override
    public void releaseMem(final long mem) {
        if (mem != 0L) {
            CL10.clReleaseMemObject(mem);
        }
    }

    @Override
    public void releaseKernel(final long kernel) {
        if (kernel != 0L) {
            CL10.clReleaseKernel(kernel);
        }
    }

    @Override
    public void releaseProgram(final long program) {
        if (program != 0L) {
            CL10.clReleaseProgram(program);
        }
    }

    @Override
    public void releaseQueue(final long queue) {
        if (queue != 0L) {
            CL10.clReleaseCommandQueue(queue);
        }
    }

    @Override
    public void releaseContext(final long context) {
        if (context != 0L) {
            CL10.clReleaseContext(context);
        }
    }

    @Override
    public String lwjglVersion() {
        return Version.getVersion();
    }

    /**
     * Returns "?" rather than "" on failure. A reported size of 0 allocates 1 byte and decodes
     * nothing.
     */
    private static String platformString(final long platform, final int param) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer size = stack.mallocPointer(1);
            if (CL10.clGetPlatformInfo(platform, param, (ByteBuffer) null, size) != CL10.CL_SUCCESS) {
                return "?";
            }
            final int n = (int) size.get(0);
            final ByteBuffer buf = stack.malloc(Math.max(1, n));
            CL10.clGetPlatformInfo(platform, param, buf, null);
            return MemoryUtil.memUTF8(buf, Math.max(0, n - 1));
        }
    }

    /**
     * Allocated off the stack because values such as the extension list can be long. The trailing
     * NUL is dropped.
     */
    private static String deviceString(final long device, final int param) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer size = stack.mallocPointer(1);
            if (CL10.clGetDeviceInfo(device, param, (ByteBuffer) null, size) != CL10.CL_SUCCESS) {
                return "";
            }
            final int n = (int) size.get(0);
            final ByteBuffer buf = MemoryUtil.memAlloc(Math.max(1, n));
            try {
                CL10.clGetDeviceInfo(device, param, buf, null);
                return MemoryUtil.memUTF8(buf, Math.max(0, n - 1));
            } finally {
                MemoryUtil.memFree(buf);
            }
        }
    }

    /**
     * The buffer is zero-filled and the return code is ignored, so an unsupported query yields 0.
     * For host-unified memory, that reads as false.
     */
    private static int deviceInt(final long device, final int param) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer v = stack.callocInt(1);
            CL10.clGetDeviceInfo(device, param, v, null);
            return v.get(0);
        }
    }

    /**
     * Same zero default as deviceInt, for 64-bit values.
     */
    private static long deviceLong(final long device, final int param) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final LongBuffer v = stack.callocLong(1);
            CL10.clGetDeviceInfo(device, param, v, null);
            return v.get(0);
        }
    }
}
