/*
 * Exposes one static, stateless method returning a hard-coded platform identifier, needing no
 * setup before use.
 */
package architectury_inject_generatoraccelerator2_common_8443c50e6a2641b8a40f166f567ea532_0a9392391ae74e4a356293e98e7ef8e89e065e8e5d8eeff98e88620d2e41f4abgeneratoraccelerator2common12112021259devjar;

// Reports the platform this build targets.
public final class PlatformMethods {
    public static String getCurrentTarget() {
        // Fixed literal: every call returns "fabric", whatever the runtime environment.
        return "fabric";
    }
}
