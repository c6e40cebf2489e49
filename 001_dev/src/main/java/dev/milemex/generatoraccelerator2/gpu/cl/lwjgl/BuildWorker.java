/*
 * Compiles OpenCL C source for one GPU in a separate process and saves the resulting program
 * binary. main reads the arguments and the two input files, and find resolves the platform and
 * device handles. It then creates a context, builds the program and pulls the bytes out with
 * binary, writing them through a temp file and an atomic move. A missing device ends the process
 * with code 3, and a failed build prints the log from buildLog and ends with code 2. Any other
 * OpenCL failure is thrown by check and ends the process through an uncaught exception.
 */
package dev.milemex.generatoraccelerator2.gpu.cl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Standalone OpenCL compiler run in its own process: it builds the program source for one device, writes
 * the resulting program binary to the output file and exits.
 *
 * <p>It uses raw {@link CL10} rather than {@link LwjglCl}.
 *
 * <p>args: platformName deviceName ordinal optionsFile sourceFile outputFile. Exit 0 writes the binary;
 * 2 means the build failed and 3 means the device was not found, and neither writes anything.
 */
public final class BuildWorker {
    private BuildWorker() {}

    /**
     * Needs six arguments. A missing one throws ArrayIndexOutOfBoundsException and a non-numeric
     * ordinal throws NumberFormatException, both before any OpenCL call is made.
     */
    public static void main(final String[] args) throws Exception {
        final String platformName = args[0];
        final String deviceName = args[1];
        final int ordinal = Integer.parseInt(args[2]);
        final String options = Files.readString(Path.of(args[3]), StandardCharsets.UTF_8);
        final String source = Files.readString(Path.of(args[4]), StandardCharsets.UTF_8);
        final Path output = Path.of(args[5]);

        // Run the build at raised thread priority.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 3);
        // The stack frame holds every small native buffer used below and is popped when the try
        // block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final long[] pd = find(stack, platformName, deviceName, ordinal);
            if (pd == null) {
                System.err.println("no GPU '" + deviceName + "' #" + ordinal + " on platform '" + platformName + "'");
                System.exit(3);
            }
            final IntBuffer err = stack.mallocInt(1);
            // The property list is key, value, then a zero terminator. flip resets the position to
            // 0 so the runtime reads all three entries from the start.
            final PointerBuffer props = stack.mallocPointer(3).put(CL10.CL_CONTEXT_PLATFORM).put(pd[0]).put(0L).flip();
            final long context = CL10.clCreateContext(props, pd[1], null, 0L, err);
            check(err.get(0), "clCreateContext");

            final long program = CL10.clCreateProgramWithSource(context, source, err);
            check(err.get(0), "clCreateProgramWithSource");
            // No callback is passed, so the call blocks until the build of this single device
            // finishes.
            final int rc = CL10.clBuildProgram(program, pd[1], options, null, 0L);
            if (rc != CL10.CL_SUCCESS) {
                System.err.println("clBuildProgram failed (" + rc + "):\n" + buildLog(program, pd[1]));
                System.exit(2);
            }

            final byte[] bin = binary(stack, program);
            // Write to a temp file then atomically move, so the output file never appears half-written.
            final Path tmp = Files.createTempFile(output.toAbsolutePath().getParent(), output.getFileName().toString(), ".tmp");
            Files.write(tmp, bin);
            Files.move(tmp, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            CL10.clReleaseProgram(program);
            CL10.clReleaseContext(context);
        }
        System.exit(0);
    }

    /**
     * Returns {platform, device} for the ordinal-th GPU whose name matches, counting across every
     * platform with the requested name in enumeration order. For example, if two GPUs named X sit
     * on that platform, ordinal 1 selects the second one. Returns null if nothing matches.
     */
    private static long[] find(final MemoryStack stack, final String platformName, final String deviceName, final int ordinal) {
        final IntBuffer n = stack.mallocInt(1);
        // The first call passes no buffer and only fetches the platform count.
        if (CL10.clGetPlatformIDs(null, n) != CL10.CL_SUCCESS || n.get(0) == 0) {
            return null;
        }
        final PointerBuffer platforms = stack.mallocPointer(n.get(0));
        check(CL10.clGetPlatformIDs(platforms, (IntBuffer) null), "clGetPlatformIDs");
        int seen = 0;
        for (int p = 0; p < platforms.capacity(); p++) {
            final long platform = platforms.get(p);
            if (!platformName.equals(info(platform, CL10.CL_PLATFORM_NAME, true))) {
                continue;
            }
            final IntBuffer dn = stack.mallocInt(1);
            if (CL10.clGetDeviceIDs(platform, CL10.CL_DEVICE_TYPE_GPU, null, dn) != CL10.CL_SUCCESS || dn.get(0) == 0) {
                continue;
            }
            final PointerBuffer devices = stack.mallocPointer(dn.get(0));
            if (CL10.clGetDeviceIDs(platform, CL10.CL_DEVICE_TYPE_GPU, devices, (IntBuffer) null) != CL10.CL_SUCCESS) {
                continue;
            }
            for (int d = 0; d < devices.capacity(); d++) {
                if (!deviceName.equals(info(devices.get(d), CL10.CL_DEVICE_NAME, false))) {
                    continue;
                }
                // The post-increment compares before counting, so ordinal 0 matches the first hit.
                if (seen++ == ordinal) {
                    return new long[]{platform, devices.get(d)};
                }
            }
        }
        return null;
    }

    /**
     * Uses the size-then-data query pattern. The reported size includes the terminating NUL, which
     * is dropped before trimming. A failed query returns an empty string, which never equals a
     * non-empty requested name. Because of the trim, a name given with surrounding spaces never
     * matches.
     */
    private static String info(final long handle, final int param, final boolean platform) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer size = stack.mallocPointer(1);
            final int rc = platform
                    ? CL10.clGetPlatformInfo(handle, param, (ByteBuffer) null, size)
                    : CL10.clGetDeviceInfo(handle, param, (ByteBuffer) null, size);
            if (rc != CL10.CL_SUCCESS) {
                return "";
            }
            final ByteBuffer buf = stack.malloc((int) size.get(0));
            if (platform) {
                CL10.clGetPlatformInfo(handle, param, buf, null);
            } else {
                CL10.clGetDeviceInfo(handle, param, buf, null);
            }
            return MemoryUtil.memUTF8(buf, Math.max(0, buf.capacity() - 1)).trim();
        }
    }

    /**
     * The program was built for one device, so there is exactly one size and one destination
     * pointer. The runtime copies the binary into the caller-owned native buffer whose address is
     * passed. Math.max(1, n) keeps the allocation non-empty, and the buffer is freed in finally.
     */
    private static byte[] binary(final MemoryStack stack, final long program) {
        final PointerBuffer sizes = stack.mallocPointer(1);
        check(CL10.clGetProgramInfo(program, CL10.CL_PROGRAM_BINARY_SIZES, sizes, null), "clGetProgramInfo(sizes)");
        final int n = (int) sizes.get(0);
        final ByteBuffer buf = MemoryUtil.memAlloc(Math.max(1, n));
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

    /**
     * The log size includes the NUL, so a size of 0 or 1 means the log is empty. Otherwise n - 1
     * bytes are decoded.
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
     * The IllegalStateException is not caught in main, so the process ends without exit code 2 or
     * 3.
     */
    private static void check(final int rc, final String what) {
        if (rc != CL10.CL_SUCCESS) {
            throw new IllegalStateException(what + " failed: OpenCL error " + rc);
        }
    }
}
