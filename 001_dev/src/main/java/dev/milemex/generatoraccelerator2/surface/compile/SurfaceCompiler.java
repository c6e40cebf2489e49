/*
 * Turns a surface rule tree into bytecode for a hidden class that implements
 * SurfaceProgram.Evaluator. If anything goes wrong, the program's interpreter is used instead. A
 * Generator walks the rule tree. Small subtrees are inlined into the current method, and large
 * ones are moved into private methods. Each condition becomes a chain of branches that call
 * SurfaceEval, and block states are read by index from a constant array passed to the constructor.
 * The steps run in a fixed order: write the constructor, emit apply from the root, drain the queue
 * of split-off rules, check method sizes, define the hidden class, then build one instance from
 * the collected constants.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.dfc.codegen.HiddenClassLoader;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

/**
 * Compiles a surface rule program into a hidden class. States are read from a
 * constant array handed to the generated constructor, and on any failure the
 * program's interpreter is used instead.
 */
public final class SurfaceCompiler {
    private SurfaceCompiler() {
    }

    private static final Logger LOGGER = Ga2Log.get("Surface");

    /**
     * Gives each generated class a distinct name suffix, so successive compilations produce
     * GeneratedSurface1, GeneratedSurface2 and so on.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final String PREFIX = "dev/milemex/generatoraccelerator2/surface/compile/GeneratedSurface";
    private static final String EVAL = "dev/milemex/generatoraccelerator2/surface/compile/SurfaceEval";
    private static final String EVALUATOR = "dev/milemex/generatoraccelerator2/surface/compile/SurfaceProgram$Evaluator";
    /**
     * Internal name of BlockState as resolved by Names.runtimeClass. Every descriptor below that
     * mentions a state is built from it.
     */
    private static final String STATE = Names.runtimeClass("net/minecraft/world/level/block/state/BlockState");
    /**
     * Every rule method, apply included, takes the SurfaceEval and returns either a state or null
     * when no rule matched.
     */
    private static final String APPLY_DESC = "(L" + EVAL + ";)L" + STATE + ";";
    /**
     * The generated constructor takes the constants array and stores it in field c.
     */
    private static final String CTOR_DESC = "([L" + STATE + ";)V";

    /** Rules at or under this node count are inlined at their use site; bigger ones become their own methods. */
    private static final int SPLIT_NODES = 300;
    /** Per-method node budget, keeping generated methods under the JIT's 8,000-byte limit. */
    private static final int METHOD_NODES = 800;

    /**
     * Catching Throwable means errors from bytecode generation, the size check, class definition
     * or construction all end in the interpreter fallback rather than propagating.
     */
    public static SurfaceProgram.Evaluator compile(SurfaceProgram program) {
        try {
            return new Generator(program).generate();
        } catch (Throwable t) {
            LOGGER.warn("rule compilation failed -> interpreted", t);
            return program.interpreter;
        }
    }

    /** getCommonSuperClass never loads classes; joining different types falls back to Object. */
    static final class SafeClassWriter extends ClassWriter {
        /**
         * COMPUTE_FRAMES builds the stack map frames that the many generated jumps require.
         * COMPUTE_MAXS is why every method can end with visitMaxs(0, 0).
         */
        SafeClassWriter() {
            super(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // ASM's default implementation loads both classes to find a shared supertype. This
            // override answers from the names alone: a type joined with itself stays itself, and
            // any other pair becomes Object.
            return type1.equals(type2) ? type1 : "java/lang/Object";
        }
    }

    /**
     * Emits the root rule as {@code apply} and every split-off subtree as its own
     * private method; each rule either returns a state or jumps to its fail label.
     */
    private static final class Generator {
        private final SurfaceProgram program;
        /**
         * The class's internal name. The generated code uses it to read field c and to call its
         * own private rule methods.
         */
        private final String name = PREFIX + COUNTER.incrementAndGet();
        /**
         * Holds the states in slot order. The list becomes the array given to the constructor, so
         * a slot number pushed by the code is an index into it.
         */
        private final List<BlockState> constants = new ArrayList<>();
        /**
         * Identity-keyed, so the same BlockState instance used many times takes only one slot.
         */
        private final Map<BlockState, Integer> constantIndex = new IdentityHashMap<>();
        /**
         * Maps each split-off rule instance to its private method name. Because the map is
         * identity-keyed, a rule object reached from several places is emitted once and called
         * from each place.
         */
        private final Map<Ir.Rule, String> methods = new IdentityHashMap<>();
        /**
         * Rules that already have a method name but no body yet. They are used as a stack, with
         * the last one added emitted first.
         */
        private final List<Ir.Rule> pending = new ArrayList<>();
        private ClassWriter cw;
        /**
         * Nodes still allowed in the method being emitted. It is reset for each method and
         * decremented as rules are inlined.
         */
        private int budget;

        Generator(SurfaceProgram program) {
            this.program = program;
        }

        SurfaceProgram.Evaluator generate() throws Throwable {
            cw = new SafeClassWriter();
            cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, "java/lang/Object", new String[]{EVALUATOR});
            // Field c holds the constants array for the lifetime of the instance.
            cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "c", "[L" + STATE + ";", null, null).visitEnd();

            MethodVisitor ctor = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", CTOR_DESC, null, null);
            ctor.visitCode();
            ctor.visitVarInsn(Opcodes.ALOAD, 0);
            ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            ctor.visitVarInsn(Opcodes.ALOAD, 0);
            ctor.visitVarInsn(Opcodes.ALOAD, 1);
            ctor.visitFieldInsn(Opcodes.PUTFIELD, name, "c", "[L" + STATE + ";");
            ctor.visitInsn(Opcodes.RETURN);
            ctor.visitMaxs(0, 0);
            ctor.visitEnd();

            // The root always becomes the public apply method and is never itself split off,
            // although its subtrees can be.
            emitMethod("apply", Opcodes.ACC_PUBLIC, program.root);
            // Emitting one method can queue more rules. The loop runs until no rule is left. The
            // methods map keeps any rule from being queued twice.
            while (!pending.isEmpty()) {
                Ir.Rule rule = pending.remove(pending.size() - 1);
                emitMethod(methods.get(rule), Opcodes.ACC_PRIVATE, rule);
            }
            cw.visitEnd();

            byte[] bytes = cw.toByteArray();
            // The whole class is checked after generation. A method that is still too big throws,
            // and compile turns that throw into the interpreter fallback.
            String huge = HiddenClassLoader.largestMethodOver(bytes, HiddenClassLoader.JIT_METHOD_LIMIT);
            if (huge != null) {
                throw new IllegalStateException("generated surface method " + huge + " is over the JIT's method size limit");
            }
            // Defined as an initialized hidden class in the nest of this class's lookup.
            MethodHandles.Lookup lookup = MethodHandles.lookup().defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE);
            HiddenClassLoader.DEFINED.increment();
            MethodHandle ctorHandle = lookup.findConstructor(lookup.lookupClass(), MethodType.methodType(void.class, BlockState[].class));
            // The cast keeps the argument type at BlockState[], which matches the constructor
            // handle's type. The array is a snapshot of every constant collected during emission.
            return (SurfaceProgram.Evaluator) ctorHandle.invoke((BlockState[]) constants.toArray(new BlockState[0]));
        }

        /**
         * All rules in the method share one fail label at the end. When the whole tree fails,
         * execution reaches it and the method returns null.
         */
        private void emitMethod(String methodName, int access, Ir.Rule rule) {
            MethodVisitor mv = cw.visitMethod(access, methodName, APPLY_DESC, null, null);
            mv.visitCode();
            budget = METHOD_NODES;
            Label isNull = new Label();
            emitRule(mv, rule, isNull, true);
            mv.visitLabel(isNull);
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

        private void emitRule(MethodVisitor mv, Ir.Rule rule, Label fail, boolean root) {
            // Any rule other than a State and other than the method's own root moves to a private
            // method if it is larger than SPLIT_NODES, or larger than what is left of the budget.
            // For example, a 350-node subtree always splits off. A 150-node subtree splits off
            // once only 100 nodes remain.
            if (!root && !(rule instanceof Ir.State) && (size(rule) > SPLIT_NODES || size(rule) > budget)) {
                String m = methods.get(rule);
                if (m == null) {
                    // Names run r0, r1 and so on in the order rules are first split off.
                    m = "r" + methods.size();
                    methods.put(rule, m);
                    pending.add(rule);
                }
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                // Calls the private method on this with the same SurfaceEval. A null result means
                // the subtree failed, so control goes to this rule's fail label.
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, m, APPLY_DESC, false);
                returnIfNonNull(mv, fail);
                // A call costs 2 nodes from the caller's budget in place of the subtree's full
                // size.
                budget -= 2;
                return;
            }
            // A Test pays for itself plus its condition here. Its then-rule pays when it is
            // emitted. A Seq pays 1, and each of its children pays for itself.
            budget -= rule instanceof Ir.Test t ? 1 + condSize(t.cond()) : 1;
            switch (rule) {
                case Ir.State s -> {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitFieldInsn(Opcodes.GETFIELD, name, "c", "[L" + STATE + ";");
                    // Loads the state's slot from the constants array.
                    push(mv, constant(s.state()));
                    mv.visitInsn(Opcodes.AALOAD);
                    // Null states are never entered in the index, so each null state gets its own
                    // slot. The loaded value is discarded and the rule counts as failed.
                    if (s.state() == null) {
                        mv.visitInsn(Opcodes.POP);
                        mv.visitJumpInsn(Opcodes.GOTO, fail);
                    } else {
                        mv.visitInsn(Opcodes.ARETURN);
                    }
                }
                case Ir.Bands b -> {
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "bands", "()L" + STATE + ";", false);
                    returnIfNonNull(mv, fail);
                }
                case Ir.OpaqueRule o -> {
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    push(mv, o.index());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "opaqueRule", "(I)L" + STATE + ";", false);
                    returnIfNonNull(mv, fail);
                }
                case Ir.ExternRule e -> {
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    push(mv, e.index());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "externRule", "(I)L" + STATE + ";", false);
                    returnIfNonNull(mv, fail);
                }
                case Ir.Test t -> {
                    // Jumps to fail when the condition is false. Otherwise control falls through
                    // into the then-rule, which shares the same fail label.
                    emitCondJump(mv, t.cond(), fail, false);
                    emitRule(mv, t.then(), fail, false);
                }
                case Ir.Seq seq -> {
                    List<Ir.Rule> rules = seq.rules();
                    for (int i = 0; i < rules.size(); i++) {
                        if (i == rules.size() - 1) {
                            emitRule(mv, rules.get(i), fail, false);
                        } else {
                            // Each entry except the last fails to a label placed just after its
                            // own code, so the next entry is tried. The first entry that returns a
                            // state wins, and only the last entry's failure fails the whole Seq.
                            Label next = new Label();
                            emitRule(mv, rules.get(i), next, false);
                            mv.visitLabel(next);
                        }
                    }
                }
            }
        }

        /** Returns the state on the stack if it is non-null, otherwise pops it and jumps to fail. */
        private static void returnIfNonNull(MethodVisitor mv, Label fail) {
            // DUP keeps a copy of the value for the null test. The non-null path returns that
            // copy, and the null path pops it so the stack is empty at fail.
            Label nonNull = new Label();
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNONNULL, nonNull);
            mv.visitInsn(Opcodes.POP);
            mv.visitJumpInsn(Opcodes.GOTO, fail);
            mv.visitLabel(nonNull);
            mv.visitInsn(Opcodes.ARETURN);
        }

        /**
         * Emits code that jumps to target when cond evaluates to jumpIf and falls through
         * otherwise. Nested calls compose by passing different targets and polarities.
         */
        private void emitCondJump(MethodVisitor mv, Ir.Cond cond, Label target, boolean jumpIf) {
            if (cond instanceof Ir.Const c) {
                // A constant needs no test: either an unconditional jump or no code at all.
                if (c.value() == jumpIf) {
                    mv.visitJumpInsn(Opcodes.GOTO, target);
                }
                return;
            }
            if (cond instanceof Ir.Not not) {
                // Negation costs no instructions. It only flips the polarity of the jump.
                emitCondJump(mv, not.target(), target, !jumpIf);
                return;
            }
            if (cond instanceof Ir.All || cond instanceof Ir.Any) {
                boolean all = cond instanceof Ir.All;
                List<Ir.Cond> parts = all ? ((Ir.All) cond).conds() : ((Ir.Any) cond).conds();
                // decides is the part value that settles the result on its own: true for Any,
                // false for All. For an Any with jumpIf true, each part jumps to target when true,
                // and falling out of all parts means every part was false.
                boolean decides = !all;
                if (jumpIf == decides) {
                    for (Ir.Cond part : parts) {
                        emitCondJump(mv, part, target, decides);
                    }
                } else {
                    // The opposite polarity: for an All with jumpIf true, any false part skips to
                    // done. If no part skips, the goto reaches target. An empty All therefore
                    // counts as true and an empty Any as false.
                    Label done = new Label();
                    for (Ir.Cond part : parts) {
                        emitCondJump(mv, part, done, decides);
                    }
                    mv.visitJumpInsn(Opcodes.GOTO, target);
                    mv.visitLabel(done);
                }
                return;
            }
            // Every remaining kind is a leaf test. It loads the SurfaceEval, pushes its arguments,
            // and calls a method that leaves a boolean for the final jump.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            switch (cond) {
                case Ir.Biome b -> {
                    push(mv, b.id());
                    push(mv, b.slot());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "cachedBiome", "(II)Z", false);
                }
                case Ir.Temperature t -> {
                    push(mv, t.id());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "cachedTemperature", "(I)Z", false);
                }
                case Ir.Gradient g -> {
                    push(mv, g.id());
                    push(mv, g.slot());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "cachedGradient", "(II)Z", false);
                }
                case Ir.Noise n -> {
                    push(mv, n.slot());
                    // min and max go in through LDC as doubles, which matches the two D parameters
                    // in the descriptor.
                    mv.visitLdcInsn(n.min());
                    mv.visitLdcInsn(n.max());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "noise", "(IDD)Z", false);
                }
                case Ir.YCheck y -> {
                    push(mv, y.anchor());
                    push(mv, y.mult());
                    // Booleans are passed as the ints 0 and 1, which the Z parameter accepts.
                    push(mv, y.addStone() ? 1 : 0);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "yCheck", "(IIZ)Z", false);
                }
                case Ir.Water w -> {
                    push(mv, w.offset());
                    push(mv, w.mult());
                    push(mv, w.addStone() ? 1 : 0);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "water", "(IIZ)Z", false);
                }
                case Ir.StoneDepth d -> {
                    push(mv, d.offset());
                    push(mv, d.addSurface() ? 1 : 0);
                    push(mv, d.secondaryRange());
                    push(mv, d.ceiling() ? 1 : 0);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "stoneDepth", "(IZIZ)Z", false);
                }
                case Ir.Steep s ->
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "steep", "()Z", false);
                case Ir.Slope sl -> {
                    push(mv, sl.id());
                    push(mv, sl.min());
                    push(mv, sl.max());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "cachedSlope", "(III)Z", false);
                }
                case Ir.Hole h ->
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "hole", "()Z", false);
                case Ir.AboveSurface a ->
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "aboveSurface", "()Z", false);
                case Ir.OpaqueCond o -> {
                    push(mv, o.index());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "opaqueCond", "(I)Z", false);
                }
                case Ir.ExternCond e -> {
                    push(mv, e.id());
                    push(mv, e.index());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, EVAL, "cachedExtern", "(II)Z", false);
                }
                // Constants, negations, All and Any are all handled before this switch, so these
                // cases throw if they are ever reached.
                case Ir.Const c -> throw new IllegalStateException();
                case Ir.Not n -> throw new IllegalStateException();
                case Ir.All a -> throw new IllegalStateException();
                case Ir.Any a -> throw new IllegalStateException();
            }
            // IFNE jumps when the call returned true and IFEQ when it returned false, which
            // matches the requested polarity.
            mv.visitJumpInsn(jumpIf ? Opcodes.IFNE : Opcodes.IFEQ, target);
        }

        /**
         * Returns the array slot of a state, appending the state on first use. For example, three
         * uses of one state and one of another fill slots 0 and 1.
         */
        private int constant(BlockState state) {
            Integer i = constantIndex.get(state);
            if (i == null) {
                i = constants.size();
                constants.add(state);
                if (state != null) {
                    constantIndex.put(state, i);
                }
            }
            return i;
        }

        /**
         * Memoized sizes keyed by rule identity. emitRule asks for a rule's size up to twice, and
         * size recurses into shared subtrees.
         */
        private final Map<Ir.Rule, Integer> sizes = new IdentityHashMap<>();

        private int size(Ir.Rule rule) {
            Integer cached = sizes.get(rule);
            if (cached != null) {
                return cached;
            }
            // A Seq counts 1 plus its children, and a Test counts 1 plus its condition plus its
            // then-rule. For example, a Seq of two States counts 3 nodes.
            int n = switch (rule) {
                case Ir.Seq seq -> {
                    int sum = 1;
                    for (Ir.Rule r : seq.rules()) {
                        sum += size(r);
                    }
                    yield sum;
                }
                case Ir.Test t -> 1 + condSize(t.cond()) + size(t.then());
                default -> 1;
            };
            sizes.put(rule, n);
            return n;
        }

        /**
         * Counts one node per condition, including wrappers. For example, All(a, Not(b)) counts 1
         * + 1 + 2 = 4.
         */
        private static int condSize(Ir.Cond c) {
            return switch (c) {
                case Ir.Not n -> 1 + condSize(n.target());
                case Ir.All a -> 1 + condsSize(a.conds());
                case Ir.Any a -> 1 + condsSize(a.conds());
                default -> 1;
            };
        }

        private static int condsSize(List<Ir.Cond> conds) {
            int sum = 0;
            for (Ir.Cond c : conds) {
                sum += condSize(c);
            }
            return sum;
        }

        /**
         * Uses the shortest push form. For example, -1 becomes ICONST_0 - 1, which is ICONST_M1;
         * 100 becomes BIPUSH; 1000 becomes SIPUSH; and 100000 becomes an LDC of an Integer.
         */
        private static void push(MethodVisitor mv, int v) {
            if (v >= -1 && v <= 5) {
                mv.visitInsn(Opcodes.ICONST_0 + v);
            } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
                mv.visitIntInsn(Opcodes.BIPUSH, v);
            } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                mv.visitIntInsn(Opcodes.SIPUSH, v);
            } else {
                mv.visitLdcInsn(v);
            }
        }
    }
}
