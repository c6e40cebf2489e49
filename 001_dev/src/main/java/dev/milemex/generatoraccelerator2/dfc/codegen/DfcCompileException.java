package dev.milemex.generatoraccelerator2.dfc.codegen;

/** The program could not be emitted or loaded. */
public final class DfcCompileException extends RuntimeException {
    /** True when the generated code broke a size limit: the class was too large for the JVM or a
     *  method was over {@link HiddenClassLoader#JIT_METHOD_LIMIT}. */
    public final boolean sizeLimit;

    public DfcCompileException(String message, Throwable cause) {
        // A failure with a cause but no size flag is treated as not size-related.
        this(message, cause, false);
    }

    public DfcCompileException(String message) {
        super(message);
        this.sizeLimit = false;
    }

    public DfcCompileException(String message, Throwable cause, boolean sizeLimit) {
        super(message, cause);
        this.sizeLimit = sizeLimit;
    }
}
