package dev.milemex.generatoraccelerator2.gpu.cl;

import java.util.Locale;

/**
 * One OpenCL device as the binding reports it. {@code platform} and {@code device} are the raw
 * cl_platform_id and cl_device_id handles. JDK types only, as it crosses the binding's class
 * loader.
 *
 * @param type            CL_DEVICE_TYPE bits
 * @param maxAlloc        CL_DEVICE_MAX_MEM_ALLOC_SIZE
 * @param doubleFpConfig  CL_DEVICE_DOUBLE_FP_CONFIG; 0 when the device has no fp64
 */
public record ClDeviceInfo(long platform, long device, String platformName, String name, String vendor,
                           String version, String driverVersion, String extensions, long type,
                           int computeUnits, long globalMemory, long maxAlloc, long doubleFpConfig,
                           boolean hostUnifiedMemory) {

    /** Whether the device computes in double precision. */
    public boolean hasFp64() {
        // Either sign counts: a nonzero fp config or the fp64 extension in the list.
        return doubleFpConfig != 0 || extensions.contains("cl_khr_fp64");
    }

    /** One line for the log and {@code /ga2 gpu}. */
    public String describe() {
        // globalMemory >> 20 gives MiB, so 8589934592 bytes shows as 8192; the strings are trimmed
        // before formatting.
        return String.format(Locale.ROOT, "%s (%s, %s), %d compute units, %d MiB%s%s, driver %s",
                name.trim(), platformName.trim(), version.trim(), computeUnits, globalMemory >> 20,
                hasFp64() ? ", fp64" : ", no fp64", hostUnifiedMemory ? ", unified memory" : "",
                driverVersion.trim());
    }
}
