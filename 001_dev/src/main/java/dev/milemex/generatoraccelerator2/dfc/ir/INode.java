package dev.milemex.generatoraccelerator2.dfc.ir;

import java.util.List;

/**
 * Integer expression tree node.
 *
 * <p>Like {@link Node}, these are plain records with no backend code. They keep Java {@code int}
 * arithmetic exact, while double math is bridged in via {@link Node.IntToDouble}.
 */
public sealed interface INode permits
        INode.IntConst, INode.IntCoord, INode.IntBin, INode.IntNeg, INode.DoubleToInt,
        INode.IntStaticCall, INode.SelectInt {

    /**
     * Equal values give equal records, so the builder's interner merges repeated constants.
     */
    record IntConst(int value) implements INode {}

    /** Which coordinate of the current {@code DensityFunction$FunctionContext}. */
    record IntCoord(int axis) implements INode {}

    /** The Java int binary ops the lifter uses. */
    enum IntOp { ADD, SUB, MUL, DIV, REM, SHL, SHR, USHR, AND, OR, XOR }

    /**
     * Ops follow Java int semantics: ADD, SUB and MUL wrap on overflow, and DIV or REM by zero
     * throws ArithmeticException.
     */
    record IntBin(IntOp op, INode a, INode b) implements INode {}

    /**
     * Negating Integer.MIN_VALUE wraps back to Integer.MIN_VALUE.
     */
    record IntNeg(INode a) implements INode {}

    /** double→int conversion of a double expression. */
    record DoubleToInt(Node value) implements INode {}

    /**
     * A call to a static <i>int</i>-returning method.
     *
     * @param owner JVM internal name of the class holding the static method
     * @param name  method name
     * @param desc  JVM method descriptor
     * @param args  call arguments, in parameter order
     */
    record IntStaticCall(String owner, String name, String desc, List<Object> args) implements INode {}

    /** Select one of two ints on a {@link Node.Cond}. */
    record SelectInt(Node.Cond cond, INode whenJump, INode whenFall) implements INode {}
}
