/*
 * Turns the bytecode of a density function's compute method into a math expression tree by
 * interpreting it symbolically instead of running it. lift creates one lifter per root function.
 * liftCompute finds the compiled compute method, seeds local 0 with the instance and local 1 with
 * the context marker, and liftBody passes the instructions to run. run walks them forward, handing
 * straight-line opcodes to step, conditionals to branch and calls to invoke. Branch arms run on
 * copied states and are merged into select nodes where they differ. Constants come from reading
 * final fields by reflection, and the depth counter, shared by nested inlines, limits how deep
 * helper bodies are interpreted.
 */
package dev.milemex.generatoraccelerator2.dfc.lift;

import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.util.Printer;

/**
 * Rebuilds a math {@link Node} tree from a density function's compiled {@code compute} method by
 * abstractly interpreting the JVM bytecode. Final fields are read and baked in as constants,
 * whitelisted static calls become call nodes, helper methods on the function itself are inlined,
 * child {@code compute} calls are lowered separately and noise calls become {@link Node.NoiseAt} leaves.
 *
 * <p>Values on the abstract stack are {@link Node}s (double math), {@link INode}s (int values, used
 * for indices and branch conditions) or references. Anything that cannot be expressed this way makes
 * the lift fail with a {@link LiftException}.
 */
public final class BytecodeLifter {

    private static final String CTX = "net/minecraft/world/level/levelgen/DensityFunction$FunctionContext";
    private static final String DF = "net/minecraft/world/level/levelgen/DensityFunction";
    /**
     * Descriptor, in Mojang names, of double compute(FunctionContext). invoke compares a call's
     * mapped descriptor against it, while the runtime variants below are used to search class
     * bytes.
     */
    private static final String COMPUTE_DESC = "(L" + CTX + ";)D";

    // Bytecode uses runtime names; instance calls are mapped back to Mojang names for recognition.
    private static final String RUNTIME_COMPUTE = Names.runtimeMethod(DF, "compute", COMPUTE_DESC);
    /**
     * These runtime variants are used only by liftCompute to find the root's method in class
     * bytes. Helper lookups use the raw names taken from the call instruction instead.
     */
    private static final String RUNTIME_COMPUTE_DESC = Names.runtimeDesc(COMPUTE_DESC);

    /**
     * Limit on nested helper inlining, checked against depth in invoke. A chain in which each
     * helper calls the next fails at the ninth nested inline with a LiftException instead of
     * growing the Java stack.
     */
    private static final int MAX_INLINE_DEPTH = 8;

    /** Cache of parsed class nodes, keyed by class name. */
    private static final Map<String, ClassNode> CLASS_CACHE = new ConcurrentHashMap<>();

    /**
     * Value held in an abstract stack entry or a local slot. The interface is sealed to three
     * kinds so consumers can pattern-match them, and dbl and integer reject the wrong kind with a
     * LiftException.
     */
    private sealed interface Val permits DVal, IVal, Ref {
    }

    /**
     * A double-valued expression. It is one entry on the abstract stack even though a JVM double
     * takes two slots, which is why POP2 and DUP2 treat a DVal as a single value.
     */
    private record DVal(Node node) implements Val {
    }

    /**
     * An int-valued expression, used for array indices, comparisons, coordinates and int arguments
     * to static calls. Float values are never IVals; they are carried as DVals.
     */
    private record IVal(INode node) implements Val {
    }

    /** A non-primitive reference (the function instance {@code this}, the context, a {@link Holder}, ...). */
    private record Ref(Object obj, Node node) implements Val {
    }

    /** Sentinel marking the {@code FunctionContext} argument; only intercepted accesses may touch it. */
    private static final Object CTX_MARK = new Object();

    /**
     * Supplies interning, child lowering and noise spec ids. Double nodes built here are mostly
     * passed through lowering.intern, so equal subtrees from two branch arms can compare equal in
     * merge.
     */
    private final DensityFunctionLowering.Context lowering;
    /**
     * The function being lifted. It is compared by identity to reject recursive compute, to decide
     * whether minValue and maxValue may be folded, and to pick the class loader for static field
     * owners.
     */
    private final DensityFunction root;
    /**
     * Current helper inlining depth. invoke increments it and decrements it in a finally block.
     */
    private int depth;

    private BytecodeLifter(DensityFunctionLowering.Context lowering, DensityFunction root) {
        this.lowering = lowering;
        this.root = root;
    }

    /** Lifts {@code fn}'s {@code compute} to a math tree, or throws {@link LiftException}. */
    public static Node lift(DensityFunction fn, DensityFunctionLowering.Context lowering) {
        // A fresh lifter per call means depth starts at zero for each lift. The class node cache
        // is the only state shared between lifts.
        return new BytecodeLifter(lowering, fn).liftCompute(fn);
    }

    private Node liftCompute(Object instance) {
        // Searches the superclass chain for the first concrete compute implementation.
        MethodNode method = findMethod(instance.getClass(), RUNTIME_COMPUTE, RUNTIME_COMPUTE_DESC);
        if (method == null) {
            throw new LiftException("no compute(FunctionContext) method found in "
                    + Names.mojangName(instance.getClass()) + " or its superclasses");
        }
        // Two slots beyond maxLocals are allocated. Slot 0 is this and slot 1 the FunctionContext,
        // matching the JVM frame of an instance method with one reference argument.
        Val[] locals = new Val[method.maxLocals + 2];
        // The root instance becomes a Ref, so its final fields can be read by GETFIELD and helper
        // calls on it can be inlined.
        locals[0] = new Ref(instance, null);
        locals[1] = new Ref(CTX_MARK, null);
        return liftBody(method, locals);
    }

    /**
     * Walks from type upward, stopping before Object, and returns the first method that is neither
     * abstract nor native and matches both the runtime name and the descriptor. A subclass
     * override therefore wins over an inherited body. Classes whose bytes can't be read are
     * skipped rather than ending the search.
     */
    private static MethodNode findMethod(Class<?> type, String name, String desc) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            ClassNode cn = classNode(c);
            if (cn == null) continue;
            for (MethodNode m : cn.methods) {
                if (m.name.equals(name) && m.desc.equals(desc) && (m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Parses each class's bytes once and caches the tree by class name. A missing resource or any
     * parse exception yields null, which computeIfAbsent does not store, so a failed load is tried
     * again on the next lookup. Debug info and stack map frames are skipped because run needs only
     * opcodes and labels.
     */
    private static ClassNode classNode(Class<?> c) {
        return CLASS_CACHE.computeIfAbsent(c.getName(), k -> {
            // The resource path is built from the binary name, e.g. a.b.C$D becomes
            // /a/b/C$D.class. The leading slash makes the lookup absolute rather than relative to
            // the class's package.
            String path = "/" + c.getName().replace('.', '/') + ".class";
            try (InputStream in = c.getResourceAsStream(path)) {
                if (in == null) return null;
                ClassNode cn = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                return cn;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * A body to interpret: the method's instructions plus, for each branch, the index where its
     * arms reconverge (its immediate post-dominator). {@code exit} ({@code insns.size()}) is the end
     * of the body.
     */
    private static final class Body {
        final InsnList insns;
        /**
         * Indexed by instruction position. branch reads the entry at a conditional's index and
         * treats a negative value, or one beyond the current region, as no reconvergence.
         */
        final int[] ipdom;
        final int exit;

        Body(InsnList insns, int[] ipdom) {
            this.insns = insns;
            this.ipdom = ipdom;
            // exit equals the list size, so running from 0 to exit covers the whole method.
            this.exit = insns.size();
        }
    }

    private Node liftBody(MethodNode method, Val[] locals) {
        // Exception handlers are not modelled, because run follows only fall-through and jump
        // edges.
        if (!method.tryCatchBlocks.isEmpty()) {
            throw new LiftException("try/catch in " + method.name);
        }
        Body body = new Body(method.instructions, PostDominators.compute(method.instructions));
        State st = new State(locals);
        // The whole method is interpreted from index 0. A null result means the path that ran to
        // the end never reached a dreturn.
        Node result = run(body, 0, body.exit, st);
        if (result == null) throw new LiftException("method " + method.name + " did not end in dreturn");
        return result;
    }

    /**
     * Mutable interpreter state for one path. The stack top is the deque head (push, pop and
     * peek), and locals are indexed by JVM slot number.
     */
    private static final class State {
        final java.util.Deque<Val> stack = new java.util.ArrayDeque<>();
        Val[] locals;

        State(Val[] locals) {
            this.locals = locals;
        }

        /**
         * Clones the locals array and copies the stack entries into a new deque. The Val records
         * themselves are shared between the copies; their fields are final.
         */
        State copy() {
            State s = new State(locals.clone());
            s.stack.addAll(stack);
            return s;
        }
    }

    /**
     * Interprets instructions from {@code pc} up to (not including) {@code stop}. A {@code goto} to
     * {@code stop} ends the region; a {@code dreturn} returns the node; a backward jump is a loop and
     * is rejected.
     *
     * @return the returned node, or {@code null} if the region reaches {@code stop} without a {@code dreturn}
     */
    private Node run(Body body, int pc, int stop, State st) {
        InsnList insns = body.insns;
        while (pc < stop) {
            AbstractInsnNode in = insns.get(pc);
            int op = in.getOpcode();
            if (op < 0) { pc++; continue; } // labels and other pseudo-instructions
            switch (op) {
                // --- control flow ---
                case Opcodes.GOTO -> {
                    // Resolves the target label to its position in the same list so it can be
                    // compared with pc.
                    int target = index(insns, ((JumpInsnNode) in).label);
                    // A jump to the same or an earlier position closes a loop, which has no finite
                    // tree form here.
                    if (target <= pc) throw new LiftException("loop (backward jump) at " + pc);
                    if (target == stop) return null; // arm reconverges
                    pc = target;
                }
                case Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT, Opcodes.IFGE, Opcodes.IFGT, Opcodes.IFLE,
                        Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT, Opcodes.IF_ICMPGE,
                        Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE -> {
                    // branch consumes the condition operands and interprets both arms. It either
                    // returns a selected return value, or leaves the merged stack and locals in st
                    // together with the index at which to continue.
                    Branch b = branch(body, pc, stop, st);
                    if (b.ret() != null) return b.ret();
                    pc = b.resume();
                }
                // Reference comparisons, null tests, switches and subroutines have no Cond form,
                // so they end the lift.
                case Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE, Opcodes.TABLESWITCH, Opcodes.LOOKUPSWITCH, Opcodes.JSR,
                        Opcodes.RET, Opcodes.IFNULL, Opcodes.IFNONNULL -> throw new LiftException(
                        "unsupported control flow " + opName(op) + " at " + pc);
                // Only a double return is accepted. dbl fails if the top of the stack holds an int
                // or a reference.
                case Opcodes.DRETURN -> {
                    Val v = st.stack.pop();
                    return dbl(v, "dreturn");
                }
                case Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.ARETURN,
                        Opcodes.RETURN, Opcodes.ATHROW -> throw new LiftException("unsupported return/throw at " + pc);
                // Every other opcode is straight-line and advances pc by one.
                default -> {
                    step(body, pc, in, st);
                    pc++;
                }
            }
        }
        // Leaving the loop means stop was reached without a return. branchTo relies on this null
        // to recognize an arm that reconverged.
        return null;
    }

    /**
     * ret is non-null when both arms returned. Otherwise resume is the join index at which run
     * continues.
     */
    private record Branch(Node ret, int resume) {
    }

    /**
     * Handles a conditional branch at {@code pc}: interprets both arms separately until they
     * reconverge at the branch's immediate post-dominator, then folds differing values into a
     * {@link Node.Select} (or selects between the two return values). Values identical in both arms
     * are kept as they are.
     */
    private Branch branch(Body body, int pc, int stop, State st) {
        JumpInsnNode jump = (JumpInsnNode) body.insns.get(pc);
        int target = index(body.insns, jump.label);
        // A backward conditional is a loop back edge.
        if (target <= pc) throw new LiftException("loop (backward conditional) at " + pc);

        // For example, with if (x < 0) y = a; else y = b; the join is the first instruction after
        // both arms, so each copy runs up to it and y is merged there.
        int join = body.ipdom[pc];
        if (join < 0 || join > stop) join = stop; // arms don't reconverge within this region

        // The condition is popped from st before the arms are copied, so both arms start with its
        // operands already removed.
        Node.Cond cond = condition(jump.getOpcode(), st);

        // Prefer post-dominator reconvergence; fall back to the region end if that fails.
        if (join < stop) {
            // If interpreting up to the post-dominator fails, for instance because one arm returns
            // and the other falls through, the branch is retried with the region end as the join,
            // where both arms may reach a dreturn. st is written only after every merge has
            // succeeded, so the retry starts from the same state.
            try {
                return branchTo(body, pc, target, join, cond, st);
            } catch (LiftException e) {
                // fall through to the region-end join
            }
        }
        return branchTo(body, pc, target, stop, cond, st);
    }

    private Branch branchTo(Body body, int pc, int target, int join, Node.Cond cond, State st) {
        // Each arm gets its own copy, so stores in one arm are not seen by the other.
        State fall = st.copy();
        State taken = st.copy();
        // The fall-through arm starts right after the jump, and the taken arm starts at the label.
        Node retFall = run(body, pc + 1, join, fall);
        Node retTaken = run(body, target, join, taken);

        // Both arms reached the join, so their stacks and locals are merged entry by entry.
        if (retFall == null && retTaken == null) {
            if (fall.stack.size() != taken.stack.size()) {
                throw new LiftException("stack height differs across the conditional at " + pc);
            }
            // toArray lists the deque from its head, so index 0 is the top of stack in both arrays
            // and entries with the same index correspond.
            Val[] fs = fall.stack.toArray(new Val[0]);
            Val[] ts = taken.stack.toArray(new Val[0]);
            Val[] merged = new Val[fs.length];
            for (int i = 0; i < fs.length; i++) {
                merged[i] = merge(cond, ts[i], fs[i], pc);
            }
            Val[] locals = new Val[st.locals.length];
            for (int i = 0; i < locals.length; i++) {
                Val a = taken.locals[i];
                Val b = fall.locals[i];
                // A local set in only one arm keeps that arm's value. For example, a temporary
                // assigned only inside the taken arm keeps its taken-arm value after the join,
                // with no select.
                locals[i] = (a == null || b == null) ? (a == null ? b : a) : merge(cond, a, b, pc);
            }
            st.stack.clear();
            // Pushing from the deepest entry up to the top restores the original stack order.
            for (int i = merged.length - 1; i >= 0; i--) st.stack.push(merged[i]);
            st.locals = locals;
            return new Branch(null, join);
        }
        if (retFall != null && retTaken != null) {
            // Both arms returned, so the branch itself yields a selected return value. The join
            // index is not used, because run returns at once.
            return new Branch(lowering.intern(new Node.Select(cond, retTaken, retFall)), join);
        }
        throw new LiftException("one arm of the conditional at " + pc + " returns and the other falls through");
    }

    private Val merge(Node.Cond cond, Val taken, Val fall, int pc) {
        if (taken.equals(fall)) return taken; // identical (same Node instance via interning, or same IVal)
        // The taken arm's value is the first Select operand, matching the Cond built from the
        // jump, which describes when the jump is taken.
        if (taken instanceof DVal a && fall instanceof DVal b) {
            return new DVal(lowering.intern(new Node.Select(cond, a.node(), b.node())));
        }
        if (taken instanceof IVal a && fall instanceof IVal b) {
            return new IVal(new INode.SelectInt(cond, a.node(), b.node()));
        }
        throw new LiftException("conditional at " + pc + " selects between references or mixed types");
    }

    // ------------------------------------------------------------------ conditions

    /** Builds the comparison for a conditional jump: {@code if_icmp*} compares ints, {@code if<op>} tests zero. */
    private Node.Cond condition(int op, State st) {
        return switch (op) {
            case Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT, Opcodes.IF_ICMPGE,
                    Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE -> {
                // Operands pop in reverse: b is the top value and a the one below it, so IF_ICMPLT
                // becomes a < b.
                INode b = integer(st.stack.pop(), "if_icmp");
                INode a = integer(st.stack.pop(), "if_icmp");
                yield new Node.Cond(Node.CmpKind.ICMP, jumpOp(op), null, null, a, b);
            }
            default -> {
                Val v = st.stack.pop();
                // A dcmpl or dcmpg result, which step marks with the $cmp owner, is fused with the
                // following if<op> into a double comparison. For example, dcmpl followed by ifgt
                // becomes a > b under the DCMPL kind. The kind is kept because the two opcodes
                // differ when an operand is NaN.
                if (v instanceof IVal iv && iv.node() instanceof INode.IntStaticCall cmp
                        && cmp.owner().equals("$cmp")) {
                    // Any name other than dcmpl is dcmpg, the only other name step emits under
                    // $cmp.
                    Node.CmpKind kind = cmp.name().equals("dcmpl") ? Node.CmpKind.DCMPL : Node.CmpKind.DCMPG;
                    yield new Node.Cond(kind, jumpOp(op), (Node) cmp.args().get(0), (Node) cmp.args().get(1), null, null);
                }
                // A plain if<op> compares an int with zero; for example, ifeq on flag becomes flag
                // == 0.
                yield new Node.Cond(Node.CmpKind.ICMP, jumpOp(op), null, null, integer(v, "if<op>"), new INode.IntConst(0));
            }
        };
    }

    /**
     * The zero-test and two-operand int forms of each relation map to the same JumpOp. The Cond's
     * operands tell them apart.
     */
    private static Node.JumpOp jumpOp(int op) {
        return switch (op) {
            case Opcodes.IFEQ, Opcodes.IF_ICMPEQ -> Node.JumpOp.EQ;
            case Opcodes.IFNE, Opcodes.IF_ICMPNE -> Node.JumpOp.NE;
            case Opcodes.IFLT, Opcodes.IF_ICMPLT -> Node.JumpOp.LT;
            case Opcodes.IFGE, Opcodes.IF_ICMPGE -> Node.JumpOp.GE;
            case Opcodes.IFGT, Opcodes.IF_ICMPGT -> Node.JumpOp.GT;
            case Opcodes.IFLE, Opcodes.IF_ICMPLE -> Node.JumpOp.LE;
            default -> throw new LiftException("not a conditional jump: " + op);
        };
    }

    // ------------------------------------------------------------------ straight-line instructions

    private void step(Body body, int pc, AbstractInsnNode in, State st) {
        // Executes one non-control instruction against st. pc is used only for error messages and
        // for the d2f/f2d neighbour checks.
        int op = in.getOpcode();
        java.util.Deque<Val> s = st.stack;
        switch (op) {
            case Opcodes.NOP -> { }
            // There is no null value kind, so a null constant ends the lift.
            case Opcodes.ACONST_NULL -> throw new LiftException("null constant at " + pc);
            // ICONST_M1 is one below ICONST_0, so op - ICONST_0 yields -1 through 5.
            case Opcodes.ICONST_M1, Opcodes.ICONST_0, Opcodes.ICONST_1, Opcodes.ICONST_2,
                    Opcodes.ICONST_3, Opcodes.ICONST_4, Opcodes.ICONST_5 ->
                    s.push(new IVal(new INode.IntConst(op - Opcodes.ICONST_0)));
            case Opcodes.BIPUSH, Opcodes.SIPUSH -> s.push(new IVal(new INode.IntConst(((IntInsnNode) in).operand)));
            case Opcodes.DCONST_0 -> s.push(new DVal(lowering.intern(new Node.Const(0.0))));
            case Opcodes.DCONST_1 -> s.push(new DVal(lowering.intern(new Node.Const(1.0))));
            // Float constants become the doubles 0.0, 1.0 or 2.0, since float values are carried
            // as doubles.
            case Opcodes.FCONST_0, Opcodes.FCONST_1, Opcodes.FCONST_2 ->
                    s.push(new DVal(lowering.intern(new Node.Const(op - Opcodes.FCONST_0))));
            case Opcodes.LDC -> {
                Object c = ((LdcInsnNode) in).cst;
                // Long, String, class and handle constants have no value kind here, so they fall
                // to the final else.
                if (c instanceof Double d) s.push(new DVal(lowering.intern(new Node.Const(d))));
                else if (c instanceof Float f) s.push(new DVal(lowering.intern(new Node.Const(f.doubleValue()))));
                else if (c instanceof Integer i) s.push(new IVal(new INode.IntConst(i)));
                else throw new LiftException("unsupported constant " + c + " at " + pc);
            }
            // Loads share one path because locals already carry typed Vals. The opcode's type
            // letter is not checked against the slot's contents.
            case Opcodes.DLOAD, Opcodes.FLOAD, Opcodes.ILOAD, Opcodes.ALOAD -> {
                Val v = st.locals[((VarInsnNode) in).var];
                if (v == null) throw new LiftException("read of unassigned local " + ((VarInsnNode) in).var + " at " + pc);
                s.push(v);
            }
            // Long values have no representation, so loading or storing one ends the lift.
            case Opcodes.LLOAD, Opcodes.LSTORE -> throw new LiftException("long arithmetic at " + pc);
            // Array contents are read now and baked in as constants. This needs a concrete array
            // object and a constant index; for example, table[2] on a final double[] field becomes
            // Const(table[2]).
            case Opcodes.DALOAD, Opcodes.FALOAD, Opcodes.IALOAD -> {
                Val idx = s.pop();
                Val arr = s.pop();
                if (!(arr instanceof Ref r) || !(idx instanceof IVal iv) || !(iv.node() instanceof INode.IntConst ic)) {
                    throw new LiftException("array read with a non-constant index at " + pc);
                }
                Object a = r.obj();
                if (a instanceof double[] da) s.push(new DVal(lowering.intern(new Node.Const(da[ic.value()]))));
                else if (a instanceof float[] fa) s.push(new DVal(lowering.intern(new Node.Const(fa[ic.value()]))));
                else if (a instanceof int[] ia) s.push(new IVal(new INode.IntConst(ia[ic.value()])));
                else throw new LiftException("array read on " + (a == null ? "null" : Names.mojangSimpleName(a.getClass()))
                        + " at " + pc);
            }
            // Object elements go through ref, so a null element ends the lift, and a
            // DensityFunction element stays a Ref that can later be computed as a child.
            case Opcodes.AALOAD -> {
                Val idx = s.pop();
                Val arr = s.pop();
                if (!(arr instanceof Ref r) || !(idx instanceof IVal iv) || !(iv.node() instanceof INode.IntConst ic)
                        || !(r.obj() instanceof Object[] oa)) {
                    throw new LiftException("object array read with a non-constant index at " + pc);
                }
                s.push(ref(oa[ic.value()], pc));
            }
            // A store accepts any Val kind. The slot simply takes the popped value, so a later
            // load pushes the same node.
            case Opcodes.DSTORE, Opcodes.FSTORE, Opcodes.ISTORE, Opcodes.ASTORE ->
                    st.locals[((VarInsnNode) in).var] = s.pop();
            case Opcodes.POP -> s.pop();
            // A DVal stands for a whole two-slot double, so POP2 drops only that one entry.
            // Otherwise two one-slot values are dropped.
            case Opcodes.POP2 -> {
                Val v = s.pop();
                if (!(v instanceof DVal)) s.pop();
            }
            case Opcodes.DUP -> s.push(s.peek());
            // The same two-slot rule applies: a double is duplicated as a single entry, while two
            // one-slot values are duplicated as a pair in their original order.
            case Opcodes.DUP2 -> {
                Val v = s.peek();
                if (v instanceof DVal) s.push(v);
                else {
                    Val a = s.pop();
                    Val b = s.pop();
                    s.push(b);
                    s.push(a);
                    s.push(b);
                    s.push(a);
                }
            }
            // Shuffles that insert copies below the top values are refused.
            case Opcodes.DUP_X1, Opcodes.DUP_X2, Opcodes.DUP2_X1, Opcodes.DUP2_X2 ->
                    throw new LiftException("stack shuffle " + opName(op) + " at " + pc);
            case Opcodes.SWAP -> {
                // swap the top two values
                Val a = s.pop();
                Val b = s.pop();
                s.push(a);
                s.push(b);
            }

            // int arithmetic (indices and branch conditions)
            case Opcodes.IADD, Opcodes.ISUB, Opcodes.IMUL, Opcodes.IDIV, Opcodes.IREM, Opcodes.ISHL,
                    Opcodes.ISHR, Opcodes.IUSHR, Opcodes.IAND, Opcodes.IOR, Opcodes.IXOR -> {
                // The right operand is popped first, so ISUB on a and b yields a - b.
                INode b = integer(s.pop(), opName(op));
                INode a = integer(s.pop(), opName(op));
                s.push(new IVal(new INode.IntBin(intOp(op), a, b)));
            }
            case Opcodes.INEG -> s.push(new IVal(new INode.IntNeg(integer(s.pop(), "ineg"))));
            // Rewrites the local in place as old + incr; for example, iinc by -1 on slot 3 makes
            // slot 3 hold IntBin(ADD, old, -1). An unassigned or non-int slot fails in integer.
            case Opcodes.IINC -> {
                IincInsnNode ii = (IincInsnNode) in;
                st.locals[ii.var] = new IVal(new INode.IntBin(INode.IntOp.ADD,
                        integer(st.locals[ii.var], "iinc"), new INode.IntConst(ii.incr)));
            }
            case Opcodes.I2D -> s.push(new DVal(lowering.intern(new Node.IntToDouble(integer(s.pop(), "i2d")))));
            // i2f is modelled as int-to-double followed by rounding to float precision, since
            // floats are carried as doubles.
            case Opcodes.I2F -> s.push(new DVal(lowering.intern(
                    new Node.RoundFloat(lowering.intern(new Node.IntToDouble(integer(s.pop(), "i2f")))))));
            case Opcodes.D2I -> s.push(new IVal(new INode.DoubleToInt(dbl(s.pop(), "d2i"))));

            // float round trip: d2f directly followed by f2d rounds to float precision
            case Opcodes.D2F -> {
                // Only a d2f immediately followed by f2d is accepted, skipping any labels between
                // them. The pair then becomes a single RoundFloat of the double.
                AbstractInsnNode next = nextReal(body.insns, pc);
                if (next != null && next.getOpcode() == Opcodes.F2D) {
                    // d2f->f2d round-trip: just the rounded value stays as a double
                    s.push(new DVal(lowering.intern(new Node.RoundFloat(dbl(s.pop(), "d2f")))));
                } else {
                    throw new LiftException("float arithmetic (d2f not followed by f2d) at " + pc);
                }
            }
            // An f2d right after d2f does nothing, because d2f already pushed the rounded double.
            // Any other f2d finds a float that is already a DVal, for example from a float field
            // or fload, and rewraps it unchanged.
            case Opcodes.F2D -> {
                AbstractInsnNode prev = prevReal(body.insns, pc);
                if (prev != null && prev.getOpcode() == Opcodes.D2F) {
                    // value already a double
                } else {
                    Val v = s.pop();
                    s.push(new DVal(dbl(v, "f2d")));
                }
            }

            case Opcodes.LCMP -> throw new LiftException("unsupported compare " + opName(op) + " at " + pc);
            // Float arithmetic and long or narrowing conversions have no node form. Floats are
            // supported only when they come from constants, fields or array reads and are used as
            // double values.
            case Opcodes.FADD, Opcodes.FSUB, Opcodes.FMUL, Opcodes.FDIV, Opcodes.FREM, Opcodes.FNEG,
                    Opcodes.I2L, Opcodes.L2I, Opcodes.L2D, Opcodes.F2I, Opcodes.D2L, Opcodes.I2B,
                    Opcodes.I2C, Opcodes.I2S ->
                    throw new LiftException("unsupported conversion/arithmetic " + opName(op) + " at " + pc);

            // double arithmetic -> math nodes
            case Opcodes.DADD, Opcodes.DSUB, Opcodes.DMUL, Opcodes.DDIV, Opcodes.DREM -> {
                // The right operand is popped first, so DSUB on a and b yields a - b and DDIV
                // yields a / b.
                Node b = dbl(s.pop(), opName(op));
                Node a = dbl(s.pop(), opName(op));
                s.push(new DVal(arith(op, a, b)));
            }
            // Negation is built as -0.0 - x, which matches dneg for signed zeros: -0.0 - 0.0 is
            // -0.0, and -0.0 - (-0.0) is 0.0.
            case Opcodes.DNEG -> s.push(new DVal(arith(Opcodes.DSUB, lowering.intern(new Node.Const(-0.0)), dbl(s.pop(), "dneg"))));

            // The comparison is not evaluated here. It becomes a placeholder int call under the
            // pseudo-owner $cmp, which condition fuses with the next if<op>.
            case Opcodes.DCMPG, Opcodes.DCMPL -> {
                Node b = dbl(s.pop(), opName(op));
                Node a = dbl(s.pop(), opName(op));
                s.push(new IVal(new INode.IntStaticCall("$cmp",
                        op == Opcodes.DCMPL ? "dcmpl" : "dcmpg", "(DD)I", List.of(a, b))));
            }
            case Opcodes.FCMPG, Opcodes.FCMPL -> throw new LiftException("unsupported compare " + opName(op) + " at " + pc);

            // A static field is read with a null receiver, so resolveField loads its owner through
            // the root's class loader.
            case Opcodes.GETSTATIC -> {
                FieldInsnNode f = (FieldInsnNode) in;
                s.push(resolveField(null, f, pc));
            }
            case Opcodes.GETFIELD -> {
                FieldInsnNode f = (FieldInsnNode) in;
                Val recv = s.pop();
                // The context marker has no fields to read; only calls on it are intercepted.
                if (!(recv instanceof Ref r) || r.obj() == CTX_MARK) {
                    throw new LiftException("field read on a non-constant receiver at " + pc);
                }
                s.push(resolveField(r.obj(), f, pc));
            }
            case Opcodes.PUTSTATIC, Opcodes.PUTFIELD ->
                    throw new LiftException("unsupported instruction " + opName(op) + " at " + pc);

            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKEINTERFACE, Opcodes.INVOKESPECIAL,
                    Opcodes.INVOKESTATIC -> invoke(body, pc, (MethodInsnNode) in, st);
            // The cast is not applied to the object. The reference stays on the stack unchanged,
            // and only a primitive on top is refused.
            case Opcodes.CHECKCAST -> {
                TypeInsnNode t = (TypeInsnNode) in;
                Val v = s.peek();
                if (!(v instanceof Ref)) {
                    throw new LiftException("checkcast to " + t.desc + " on a primitive at " + pc);
                }
            }
            case Opcodes.INVOKEDYNAMIC -> throw new LiftException("invokedynamic at " + pc);
            case Opcodes.NEW, Opcodes.NEWARRAY, Opcodes.ANEWARRAY, Opcodes.ARRAYLENGTH, Opcodes.INSTANCEOF,
                    Opcodes.MONITORENTER, Opcodes.MONITOREXIT, Opcodes.MULTIANEWARRAY ->
                    throw new LiftException("unsupported instruction " + opName(op) + " at " + pc);
            default -> throw new LiftException("unsupported instruction " + opName(op) + " at " + pc);
        }
    }

    /**
     * Arithmetic is expressed as $op pseudo static calls named after the opcode and interned like
     * other nodes. For example, DMUL on a and b gives StaticCall($op, dmul, (DD)D, [a, b]).
     */
    private Node arith(int op, Node a, Node b) {
        return switch (op) {
            case Opcodes.DADD -> lowering.intern(new Node.StaticCall("$op", "dadd", "(DD)D", List.of(a, b)));
            case Opcodes.DSUB -> lowering.intern(new Node.StaticCall("$op", "dsub", "(DD)D", List.of(a, b)));
            case Opcodes.DMUL -> lowering.intern(new Node.StaticCall("$op", "dmul", "(DD)D", List.of(a, b)));
            case Opcodes.DDIV -> lowering.intern(new Node.StaticCall("$op", "ddiv", "(DD)D", List.of(a, b)));
            case Opcodes.DREM -> lowering.intern(new Node.StaticCall("$op", "drem", "(DD)D", List.of(a, b)));
            default -> throw new LiftException("not an arithmetic op " + op);
        };
    }

    /**
     * The default stands for IXOR, the last of the eleven int binary opcodes step passes here.
     */
    private static INode.IntOp intOp(int op) {
        return switch (op) {
            case Opcodes.IADD -> INode.IntOp.ADD;
            case Opcodes.ISUB -> INode.IntOp.SUB;
            case Opcodes.IMUL -> INode.IntOp.MUL;
            case Opcodes.IDIV -> INode.IntOp.DIV;
            case Opcodes.IREM -> INode.IntOp.REM;
            case Opcodes.ISHL -> INode.IntOp.SHL;
            case Opcodes.ISHR -> INode.IntOp.SHR;
            case Opcodes.IUSHR -> INode.IntOp.USHR;
            case Opcodes.IAND -> INode.IntOp.AND;
            case Opcodes.IOR -> INode.IntOp.OR;
            default -> INode.IntOp.XOR;
        };
    }

    // ------------------------------------------------------------------ calls

    private void invoke(Body body, int pc, MethodInsnNode m, State st) {
        // Static calls must be whitelisted and become call nodes. Instance calls are recognized in
        // a fixed order: context accessors, child compute, noise sampling, holder value, bounds,
        // and finally inlining of a helper on the function itself.
        java.util.Deque<Val> s = st.stack;
        Type[] argTypes = Type.getArgumentTypes(m.desc);

        if (m.getOpcode() == Opcodes.INVOKESTATIC) {
            // StaticCalls decides both which static methods are allowed and what return sort they
            // have. Only double and int results can be pushed.
            if (!StaticCalls.allowed(m.owner, m.name, m.desc)) {
                throw new LiftException("call to non-whitelisted static method "
                        + m.owner + "." + m.name + m.desc + " at " + pc);
            }
            // Arguments are popped before the result is pushed, so the call node replaces them on
            // the stack.
            List<Object> args = popArgs(s, argTypes, pc);
            char ret = StaticCalls.returnSort(m.desc);
            if (ret == 'D') {
                s.push(new DVal(lowering.intern(new Node.StaticCall(m.owner, m.name, m.desc, args))));
            } else if (ret == 'I') {
                s.push(new IVal(new INode.IntStaticCall(m.owner, m.name, m.desc, args)));
            } else {
                throw new LiftException("static call with unsupported return type at " + pc);
            }
            return;
        }

        // Instance call: names are mapped back to Mojang names for recognition.
        List<Object> args = popArgs(s, argTypes, pc);
        // The receiver sits below the arguments, so it is popped after them.
        Val recv = s.pop();
        if (!(recv instanceof Ref r)) throw new LiftException("instance call on a primitive at " + pc);
        // Mapped names let the checks below compare against Mojang names whatever the runtime
        // mapping is.
        String name = Names.mojangMethod(m.name);
        String desc = Names.mojangDesc(m.desc);

        // FunctionContext accessors -> block coordinate axes
        if (r.obj() == CTX_MARK) {
            switch (name) {
                // Coordinates become axis indices 0, 1 and 2 for x, y and z.
                case "blockX" -> s.push(new IVal(new INode.IntCoord(0)));
                case "blockY" -> s.push(new IVal(new INode.IntCoord(1)));
                case "blockZ" -> s.push(new IVal(new INode.IntCoord(2)));
                default -> throw new LiftException("context call " + m.name + " at " + pc);
            }
            return;
        }

        Object obj = r.obj();

        // Child DensityFunction.compute with the same context -> the child's lowered tree.
        if (name.equals("compute") && desc.equals(COMPUTE_DESC) && obj instanceof DensityFunction child) {
            // The context argument is the Ref popped by popArgs. Only the marker passed into the
            // root's compute is accepted as the context for a child.
            Object ctxArg = args.get(0);
            if (ctxArg instanceof Ref cr && cr.obj() == CTX_MARK) {
                // A child that is the root itself is rejected instead of being lowered into
                // itself.
                if (child == root) {
                    throw new LiftException("recursive compute at " + pc);
                }
                // The child is lowered through the context, not lifted here, so its tree is
                // whatever the context's lowering produces for it.
                s.push(new DVal(lowering.lower(child)));
                return;
            }
            throw new LiftException("child compute called with a different context at " + pc);
        }

        // NoiseHolder/NormalNoise.getValue -> noise sample leaf
        if (name.equals("getValue") && desc.equals("(DDD)D")
                && (obj instanceof DensityFunction.NoiseHolder || obj instanceof NormalNoise)) {
            // The three double arguments become the sample coordinates of a NoiseAt leaf, together
            // with a spec id and the noise's maximum value. A bare NormalNoise is wrapped in a
            // NoiseHolder with a null holder reference to obtain its spec.
            int spec;
            double max;
            if (obj instanceof DensityFunction.NoiseHolder h) {
                // A holder whose noise is null becomes the constant 0.0 instead of a leaf.
                if (h.noise() == null) { s.push(new DVal(lowering.intern(new Node.Const(0.0)))); return; }
                spec = lowering.noiseSpec(h);
                max = h.maxValue();
            } else {
                NormalNoise n = (NormalNoise) obj;
                spec = lowering.noiseSpec(new DensityFunction.NoiseHolder(null, n));
                max = n.maxValue();
            }
            s.push(new DVal(lowering.intern(new Node.NoiseAt(spec, (Node) args.get(0), (Node) args.get(1),
                    (Node) args.get(2), max))));
            return;
        }

        // The holder indirection is resolved at lift time, and the held object becomes a Ref that
        // later calls can act on.
        if (name.equals("value") && obj instanceof Holder<?> h) {
            // Holder.value() -> the held object
            s.push(ref(h.value(), pc));
            return;
        }
        // A noise holder's bound is a build-time number, so it is folded to a constant.
        if (name.equals("maxValue") && desc.equals("()D") && obj instanceof DensityFunction.NoiseHolder h) {
            s.push(new DVal(lowering.intern(new Node.Const(h.maxValue()))));
            return;
        }
        if ((name.equals("minValue") || name.equals("maxValue")) && desc.equals("()D")
                && obj instanceof DensityFunction df && obj != root) {
            // minValue/maxValue of another function are folded to build-time constants
            s.push(new DVal(lowering.intern(new Node.Const(name.equals("minValue") ? df.minValue() : df.maxValue()))));
            return;
        }

        // Any other call must be a helper method on the root or the current `this`; its body is inlined.
        if (obj != root && !(st.locals[0] instanceof Ref self && self.obj() == obj)) {
            throw new LiftException("call " + m.owner + "." + m.name + m.desc + " on "
                    + Names.mojangSimpleName(obj.getClass()) + " at " + pc);
        }
        // A call back into the function's own compute would recurse.
        if (name.equals("compute")) throw new LiftException("recursive compute at " + pc);
        // The runtime name is kept for the lookup, because findMethod matches against class bytes,
        // which carry runtime names.
        String rawName = m.name;
        // By default the receiver's runtime class is searched, so a virtual call finds the most
        // derived override.
        Class<?> lookup = obj.getClass();
        if (m.getOpcode() == Opcodes.INVOKESPECIAL) {
            // invokespecial binds to the named owner (super/private call), not the runtime override
            String ownerName = m.owner.replace('/', '.');
            while (lookup != null && !lookup.getName().equals(ownerName)) lookup = lookup.getSuperclass();
        }
        // findMethod walks upward from lookup, so a helper inherited from a superclass of the
        // owner is found as well.
        MethodNode helper = findMethod(lookup, rawName, m.desc);
        if (helper == null) {
            throw new LiftException("helper " + m.name + m.desc + " not found at " + pc);
        }
        // Counts this inline into the shared depth. The finally block below releases it once the
        // inline finishes or fails.
        if (++depth > MAX_INLINE_DEPTH) {
            throw new LiftException("helper inlining too deep at " + pc);
        }
        try {
            // Helper locals are laid out like a JVM frame: the receiver in slot 0, then the
            // arguments in order, with a double argument advancing the slot by two.
            Val[] locals = new Val[helper.maxLocals + 2];
            locals[0] = new Ref(obj, null);
            int slot = 1;
            for (int i = 0; i < argTypes.length; i++) {
                Object a = args.get(i);
                // popArgs returns a bare Node or INode for primitives and a Val for references, so
                // primitives are rewrapped here.
                locals[slot] = (a instanceof Node n) ? new DVal(n) : (a instanceof INode in) ? new IVal(in) : (Val) a;
                slot += argTypes[i].getSize();
            }
            if (!helper.tryCatchBlocks.isEmpty()) {
                throw new LiftException("try/catch in helper " + m.name);
            }
            // This check runs before the return-sort check, so a getter that returns an int or a
            // reference is still accepted and pushes an IVal or a Ref. For example, a helper
            // returning this.scale as a double yields Const(scale).
            FieldInsnNode getter = trivialGetter(helper);
            if (getter != null) {
                s.push(resolveField(obj, getter, pc));
                return;
            }
            Body hb = new Body(helper.instructions, PostDominators.compute(helper.instructions));
            State hs = new State(locals);
            char ret = StaticCalls.returnSort(m.desc);
            if (ret != 'D') throw new LiftException("helper " + m.name + " returns " + Type.getReturnType(m.desc)
                    + " (only double helpers are inlined)");
            // The helper body runs in its own Body and State. Only its return value reaches the
            // caller's stack; its locals are discarded.
            Node result = run(hb, 0, hb.exit, hs);
            if (result == null) throw new LiftException("helper " + m.name + " did not return a value");
            s.push(new DVal(result));
        } finally {
            depth--;
        }
    }

    /**
     * Recognizes a helper whose body is just {@code return this.<field>;} and returns that field
     * instruction so the field can be read directly. Any instruction beyond these three disqualifies it.
     */
    private static FieldInsnNode trivialGetter(MethodNode method) {
        // Collects at most three real instructions, skipping labels. Finding a fourth returns null
        // at once.
        AbstractInsnNode[] real = new AbstractInsnNode[3];
        int n = 0;
        for (AbstractInsnNode in = method.instructions.getFirst(); in != null; in = in.getNext()) {
            if (in.getOpcode() < 0) continue;
            if (n == 3) return null;
            real[n++] = in;
        }
        // The accepted shape is aload_0, getfield, then any of ireturn through areturn, e.g.
        // aload_0; getfield amount; dreturn.
        if (n == 3 && real[0].getOpcode() == Opcodes.ALOAD && ((VarInsnNode) real[0]).var == 0
                && real[1].getOpcode() == Opcodes.GETFIELD) {
            int ret = real[2].getOpcode();
            return (ret >= Opcodes.IRETURN && ret <= Opcodes.ARETURN) ? (FieldInsnNode) real[1] : null;
        }
        return null;
    }

    /**
     * Pops arguments from last to first so that out ends up in declaration order; for (DDD)D, the
     * top of the stack becomes out[2].
     */
    private List<Object> popArgs(java.util.Deque<Val> s, Type[] argTypes, int pc) {
        Object[] out = new Object[argTypes.length];
        for (int i = argTypes.length - 1; i >= 0; i--) {
            Val v = s.pop();
            switch (argTypes[i].getSort()) {
                case Type.DOUBLE -> out[i] = dbl(v, "argument");
                case Type.FLOAT -> out[i] = dbl(v, "float argument"); // floats are carried as double values
                case Type.INT -> out[i] = integer(v, "argument");
                case Type.OBJECT, Type.ARRAY -> {
                    if (!(v instanceof Ref)) throw new LiftException("primitive passed as object at " + pc);
                    out[i] = v; // a Ref (function, context, helper-owner, ...) carried through
                }
                default -> throw new LiftException("unsupported argument type at " + pc);
            }
        }
        // Arrays.asList keeps the array's fixed size; callers only read from it.
        return java.util.Arrays.asList(out);
    }

    // ------------------------------------------------------------------ fields / values

    private Val resolveField(Object receiver, FieldInsnNode f, int pc) {
        // Owner names in the bytecode are runtime names; load them through the receiver's (or the
        // root's) class loader.
        Class<?> owner;
        // initialize is false, so loading the owner class does not run its static initializer.
        try {
            owner = Class.forName(f.owner.replace('/', '.'), false,
                    (receiver != null ? receiver.getClass() : root.getClass()).getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new LiftException("cannot load field owner " + f.owner + " at " + pc);
        }
        // Walks upward from the owner, because getDeclaredField sees only fields declared in that
        // exact class. A field declared in a superclass of the named owner is found on a later
        // step.
        Field field = null;
        for (Class<?> c = owner; c != null && field == null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(f.name);
            } catch (NoSuchFieldException e) {
                // next superclass
            } catch (LinkageError e) {
                throw new LiftException("cannot resolve the fields of " + c.getName() + " at " + pc);
            }
        }
        if (field == null) {
            throw new LiftException("field " + f.owner + "." + f.name + " not found at " + pc);
        }
        if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            // A non-final field's value can change at runtime, so baking it in as a build-time
            // constant would go stale.
            throw new LiftException("non-final field " + f.owner + "." + f.name
                    + " (its value could change after compilation) at " + pc);
        }
        Object value;
        try {
            // setAccessible lets private final fields be read. A null receiver reads a static
            // field.
            field.setAccessible(true);
            value = field.get(receiver);
        } catch (Exception e) {
            throw new LiftException("cannot read field " + f.owner + "." + f.name + ": " + e.getMessage());
        }
        // The descriptor picks the value kind. Doubles and floats become double constants;
        // int-like types become int constants, with booleans giving 1 for true and 0 for false;
        // references go through ref.
        return switch (f.desc) {
            case "D" -> new DVal(lowering.intern(new Node.Const((double) value)));
            case "F" -> new DVal(lowering.intern(new Node.Const(((Float) value).doubleValue())));
            case "I", "S", "B", "C" -> new IVal(new INode.IntConst(((Number) value).intValue()));
            case "Z" -> new IVal(new INode.IntConst(((Boolean) value) ? 1 : 0));
            case "J" -> throw new LiftException("long field " + f.name + " at " + pc);
            default -> ref(value, pc);
        };
    }

    /**
     * A null reference can't become a Ref, so it ends the lift.
     */
    private Val ref(Object value, int pc) {
        if (value == null) throw new LiftException("null reference at " + pc);
        // Both paths build a Ref with no node. A DensityFunction stays an object until a call on
        // it decides how it is lowered.
        if (value instanceof DensityFunction df && df != root) {
            return new Ref(df, null);
        }
        return new Ref(value, null);
    }

    /**
     * Unwraps a double value. what names the consuming instruction in the failure message.
     */
    private static Node dbl(Val v, String what) {
        if (v instanceof DVal d) return d.node();
        throw new LiftException(what + " expected a double value");
    }

    private static INode integer(Val v, String what) {
        if (v instanceof IVal i) return i.node();
        throw new LiftException(what + " expected an int value");
    }

    // ------------------------------------------------------------------ helpers

    static int index(InsnList insns, LabelNode label) {
        // Position of the label's pseudo-instruction in the list. run and branch compare it with
        // pc to tell forward jumps from loops.
        return insns.indexOf(label);
    }

    /**
     * Skips labels and other pseudo-instructions (negative opcodes) to find the next executable
     * instruction, or returns null at the end of the list.
     */
    private static AbstractInsnNode nextReal(InsnList insns, int pc) {
        for (int i = pc + 1; i < insns.size(); i++) {
            if (insns.get(i).getOpcode() >= 0) return insns.get(i);
        }
        return null;
    }

    /**
     * The backward counterpart of nextReal, used by F2D to detect a preceding D2F.
     */
    private static AbstractInsnNode prevReal(InsnList insns, int pc) {
        for (int i = pc - 1; i >= 0; i--) {
            if (insns.get(i).getOpcode() >= 0) return insns.get(i);
        }
        return null;
    }

    private static String opName(int op) {
        // Mnemonic used in error messages, e.g. the DADD opcode gives dadd.
        return Printer.OPCODES[op];
    }
}
