package dev.milemex.generatoraccelerator2.gpu.cl;

/**
 * An OpenCL call that failed, with the raw OpenCL error code (a negative {@code CL_*} value, or a
 * binary's status) so callers can branch on it. Unchecked, since {@link ClApi}'s methods declare
 * no exceptions; JDK types only, as it crosses the binding's class loader.
 */
public final class ClException extends RuntimeException {
    /**
     * Kept as given, so callers compare it against CL error constants instead of parsing the
     * message.
     */
    private final int code;

    public ClException(String message, int code) {
        super(message);
        this.code = code;
    }

    /** The OpenCL error code. */
    public int code() {
        return code;
    }
}
