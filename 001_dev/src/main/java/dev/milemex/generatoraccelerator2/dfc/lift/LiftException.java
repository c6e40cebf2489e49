package dev.milemex.generatoraccelerator2.dfc.lift;

/** A {@code compute} body cannot be lifted to the IR; the message says why. */
public final class LiftException extends RuntimeException {

    /**
     * The message is the only detail carried, so it should name the construct that stopped the
     * lift.
     */
    public LiftException(String message) {
        super(message);
    }
}
