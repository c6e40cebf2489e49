/*
 * Reports the platform target as the fixed string "neoforge", with no detection at runtime.
 */
package architectury_inject_generatoraccelerator2_common_7d4c767d49da4b9bb1fb8cf46bccae8d_e29f991d155a0a9fdf8196dd495ef90e7c7902eec9a606102a33d07c3f6d765cgeneratoraccelerator2common26122021276devjar;

public final class PlatformMethods {
    /**
     * Each call returns the same literal.
     */
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
