/*
 * Loads the OpenCL binding into a temporary directory and opens a context on the first device. It
 * then checks that building a kernel that uses an undeclared name throws ClException with code
 * -11, and that the build log is both filled and quoted in the message. The finally block releases
 * the context whether or not the assertions hold.
 */
package dev.milemex.generatoraccelerator2.gpu.cl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binding loaded from the mod's bundled jars, and how it reports an OpenCL failure. */
class ClLoaderTest {

    @Test
    void failedBuildCarriesTheOpenClCodeAndTheLog(@TempDir Path libDir) throws Exception {
        ClApi cl = ClLoader.load(libDir).api();
        ClDeviceInfo d = cl.devices(true).get(0);
        long context = cl.createContext(d.platform(), d.device());
        try {
            StringBuilder log = new StringBuilder();
            ClException e = assertThrows(ClException.class,
                    () -> cl.buildProgram(context, d.device(), "__kernel void k(__global int* a) { a[0] = b; }", "", log));
            assertEquals(-11, e.code());   // CL_BUILD_PROGRAM_FAILURE
            assertTrue(log.length() > 0 && e.getMessage().contains(log), e.getMessage());
        } finally {
            cl.releaseContext(context);
        }
    }
}
