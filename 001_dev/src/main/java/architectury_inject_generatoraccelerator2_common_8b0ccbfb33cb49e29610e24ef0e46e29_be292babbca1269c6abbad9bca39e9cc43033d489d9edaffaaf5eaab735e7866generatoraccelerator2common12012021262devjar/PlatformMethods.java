/*
 * Supplies a constant platform target name to callers; the string is fixed rather than computed at
 * runtime.
 */
package architectury_inject_generatoraccelerator2_common_8b0ccbfb33cb49e29610e24ef0e46e29_be292babbca1269c6abbad9bca39e9cc43033d489d9edaffaaf5eaab735e7866generatoraccelerator2common12012021262devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "forge";
    }
}
