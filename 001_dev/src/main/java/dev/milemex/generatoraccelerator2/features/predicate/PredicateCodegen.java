/*
 * Compiles a tree of PredicatePrograms nodes into a hidden class implementing Compiled, whose test
 * method evaluates the tree as straight-line branching bytecode. generate checks the node budget,
 * then emits test through Gen.cond, which recurses over the tree and threads one failure label
 * down to every node. Leaves fetch block states through PredicatePrograms.read and may cache them
 * in memo locals. Every object the tree refers to becomes a final field c<i>, added to
 * Gen.constants in emission order. The constructor is emitted only after test, so all fields are
 * known, and it copies its Object[] argument into them in that same order.
 */
package dev.milemex.generatoraccelerator2.features.predicate;

import dev.milemex.generatoraccelerator2.dfc.codegen.HiddenClassLoader;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.All;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Any;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Compiled;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.FewBlocks;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.InFluids;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.InSet;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.InTag;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Leaf;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.ManyBlocks;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Node;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Not;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.OneBlock;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Opaque;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Replaceable;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Solid;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.Sturdy;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms.True;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates a per-predicate {@link PredicatePrograms.Compiled} class: the decision tree is inlined as a chain of direct conditional branches over
 * inlined literal state tests, with the referenced objects passed in as constructor constants (an
 * {@link PredicatePrograms.Opaque} leaf calls the real predicate). The class is defined through {@link HiddenClassLoader}.
 */
final class PredicateCodegen {
    /**
     * Static-only holder; never instantiated.
     */
    private PredicateCodegen() {}

    /** Node budget per predicate; larger trees are not compiled. */
    static final int MAX_NODES = 400;

    /**
     * Gives each generated class a distinct numeric suffix, starting at 1; a failed attempt still
     * uses up its number.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * GENERATED counts classes that were defined and instantiated, and FAILED counts Throwables
     * caught in that phase; trees rejected by the node budget add to neither.
     */
    static final LongAdder GENERATED = new LongAdder();
    static final LongAdder FAILED = new LongAdder();
    /**
     * Holds the most recent Throwable from defining or constructing a class; each new failure
     * overwrites it.
     */
    static volatile Throwable lastFailure;

    /**
     * Matches the emitted <init>([Ljava/lang/Object;)V, which receives the constants array.
     */
    private static final MethodType CTOR = MethodType.methodType(void.class, Object[].class);
    private static final String COMPILED = Type.getInternalName(PredicatePrograms.Compiled.class);
    private static final String PROGRAMS = Type.getInternalName(PredicatePrograms.class);
    /**
     * Names passed through Names.runtimeClass are used wherever the emitted bytecode refers to a
     * class, in owners, descriptors and casts.
     */
    private static final String LEVEL = Names.runtimeClass("net/minecraft/world/level/WorldGenLevel");
    private static final String POS = Names.runtimeClass("net/minecraft/core/BlockPos");
    /**
     * The project's own reader type is written directly, without going through Names.
     */
    private static final String READS = "dev/milemex/generatoraccelerator2/features/region/RegionReads";
    /**
     * The unmapped MOJ_ names serve only as owners given to Names.runtimeMethod to resolve method
     * names below.
     */
    private static final String MOJ_STATE = "net/minecraft/world/level/block/state/BlockState";
    private static final String MOJ_FLUID_STATE = "net/minecraft/world/level/material/FluidState";
    private static final String STATE = Names.runtimeClass("net/minecraft/world/level/block/state/BlockState");
    private static final String BLOCK = Names.runtimeClass("net/minecraft/world/level/block/Block");
    private static final String FLUID_STATE = Names.runtimeClass("net/minecraft/world/level/material/FluidState");
    private static final String HOLDER_SET = Names.runtimeClass("net/minecraft/core/HolderSet");
    private static final String TAG_KEY = Names.runtimeClass("net/minecraft/tags/TagKey");
    private static final String PREDICATE = Names.runtimeClass("net/minecraft/world/level/levelgen/blockpredicates/BlockPredicate");

    /**
     * Each name is resolved from the unmapped owner and descriptor, while the call sites below
     * build their descriptors from the runtime class names.
     */
    private static final String GET_BLOCK = Names.runtimeMethod(MOJ_STATE, "getBlock", "()Lnet/minecraft/world/level/block/Block;");
    private static final String STATE_IS_SET = Names.runtimeMethod(MOJ_STATE, "is", "(Lnet/minecraft/core/HolderSet;)Z");
    private static final String STATE_IS_TAG = Names.runtimeMethod(MOJ_STATE, "is", "(Lnet/minecraft/tags/TagKey;)Z");
    private static final String GET_FLUID_STATE = Names.runtimeMethod(MOJ_STATE, "getFluidState", "()Lnet/minecraft/world/level/material/FluidState;");
    private static final String FLUID_IS_SET = Names.runtimeMethod(MOJ_FLUID_STATE, "is", "(Lnet/minecraft/core/HolderSet;)Z");
    private static final String IS_SOLID = Names.runtimeMethod(MOJ_STATE, "isSolid", "()Z");
    private static final String CAN_BE_REPLACED = Names.runtimeMethod(MOJ_STATE, "canBeReplaced", "()Z");
    /**
     * The fastutil set class is referenced by its plain name.
     */
    private static final String REF_SET = "it/unimi/dsi/fastutil/objects/ReferenceOpenHashSet";
    private static final String DIRECTION = Names.runtimeClass("net/minecraft/core/Direction");

    /**
     * Signature of PredicatePrograms.sturdy: level, origin position, three int offsets and a
     * direction, returning boolean.
     */
    private static final String STURDY_DESC = "(L" + LEVEL + ";L" + POS + ";IIIL" + DIRECTION + ";)Z";

    /**
     * test(level, pos, reads) puts this in local 0 and the parameters in locals 1 to 3, which is
     * why memo slots start at 4.
     */
    private static final String TEST_DESC = "(L" + LEVEL + ";L" + POS + ";L" + READS + ";)Z";
    /**
     * Signature of PredicatePrograms.read: level, position, reads and three int offsets, returning
     * a block state.
     */
    private static final String READ_DESC = "(L" + LEVEL + ";L" + POS + ";L" + READS + ";III)L" + STATE + ";";

    /**
     * Returns null when the tree exceeds MAX_NODES or when defining or constructing the class
     * fails. slots is the number of memo locals to reserve, so any leaf.slot used must be below
     * it.
     */
    static Compiled generate(Node root, int slots) {
        // The budget is checked before any bytecode is written, so an oversized tree costs
        // nothing.
        if (count(root) > MAX_NODES) return null;
        String name = "dev/milemex/generatoraccelerator2/dfc/codegen/GeneratedPredicate" + COUNTER.incrementAndGet();
        // COMPUTE_FRAMES asks for a common supertype wherever two paths meet with different
        // reference types. Answering with the type itself or Object means ASM never has to load
        // classes to work one out.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return type1.equals(type2) ? type1 : "java/lang/Object";
            }
        };
        // Java 21 class file extending Object and implementing Compiled.
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, "java/lang/Object", new String[]{COMPILED});

        Gen gen = new Gen(cw, name, slots);
        // test is emitted first because constant() declares each field while test's code is being
        // written.
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "test", TEST_DESC, null, null);
        gen.mv = mv;
        mv.visitCode();
        // memo slots start out as null on every path
        for (int s = 0; s < slots; s++) {
            // state() treats null as "not read yet", and the stores also give the verifier a
            // defined value in each slot at every merge point.
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitVarInsn(Opcodes.ASTORE, gen.memo(s));
        }
        // Any failing node jumps to no, and falling through the whole tree means success. For
        // example, All(a, b) returns 1 only if neither a nor b jumps.
        Label no = new Label();
        gen.cond(root, no);
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitLabel(no);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitInsn(Opcodes.IRETURN);
        // The zeros are placeholders; COMPUTE_MAXS recomputes the real stack and local sizes.
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // Emitted last, once descriptors lists every field that test declared.
        gen.constructor();
        cw.visitEnd();
        try {
            MethodHandles.Lookup lookup = HiddenClassLoader.define(cw, "predicate");
            MethodHandle ctor = lookup.findConstructor(lookup.lookupClass(), CTOR);
            // The array order matches fields c0..cn, since both come from the same constant()
            // calls.
            Compiled compiled = (Compiled) ctor.invoke(gen.constants.toArray());
            GENERATED.increment();
            return compiled;
        } catch (Throwable t) {
            FAILED.increment();
            lastFailure = t;
            return null;
        }
    }

    /**
     * One per node plus its children. FewBlocks adds one per block because each block emits its
     * own comparison. For example, All(OneBlock, FewBlocks of 3) gives 1 + 1 + (1 + 3) = 6.
     */
    private static int count(Node n) {
        int c = 1;
        if (n instanceof All all) for (Node k : all.kids) c += count(k);
        else if (n instanceof Any any) for (Node k : any.kids) c += count(k);
        else if (n instanceof Not not) c += count(not.kid);
        else if (n instanceof FewBlocks few) c += few.blocks.length;
        return c;
    }

    /**
     * Emission state shared across the recursion: mv is the test method's visitor, and constants
     * and descriptors grow together with one entry per c<i> field.
     */
    private static final class Gen {
        final ClassWriter cw;
        final String name;
        final int slots;
        final List<Object> constants = new ArrayList<>();
        final List<String> descriptors = new ArrayList<>();
        MethodVisitor mv;

        Gen(ClassWriter cw, String name, int slots) {
            this.cw = cw;
            this.name = name;
            this.slots = slots;
        }

        /**
         * Memo locals occupy 4 .. 3+slots, right after this and the three parameters.
         */
        int memo(int slot) {
            return 4 + slot;
        }

        /**
         * One shared local right after the memo slots. Every block-comparison leaf reuses it,
         * since its value only lives within a single leaf test.
         */
        int scratch() {
            return 4 + slots;
        }

        /**
         * Each call adds a new field even for a value seen before. The load it emits goes into mv,
         * so mv must be the test visitor when this is called.
         */
        void constant(Object value, String internalType) {
            int i = constants.size();
            constants.add(value);
            descriptors.add("L" + internalType + ";");
            cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "c" + i, "L" + internalType + ";", null, null).visitEnd();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, name, "c" + i, "L" + internalType + ";");
        }

        /**
         * Emits super() and then this.c<i> = (type) args[i] for each registered constant.
         */
        void constructor() {
            MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "([Ljava/lang/Object;)V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            for (int i = 0; i < descriptors.size(); i++) {
                String desc = descriptors.get(i);
                init.visitVarInsn(Opcodes.ALOAD, 0);
                init.visitVarInsn(Opcodes.ALOAD, 1);
                pushInt(init, i);
                init.visitInsn(Opcodes.AALOAD);
                // Strips the descriptor wrapper, for example "Lfoo/Bar;" becomes "foo/Bar" for the
                // cast.
                init.visitTypeInsn(Opcodes.CHECKCAST, desc.substring(1, desc.length() - 1));
                init.visitFieldInsn(Opcodes.PUTFIELD, name, "c" + i, desc);
            }
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
        }

        /**
         * Contract: the emitted code falls through when node n holds and jumps to no when it
         * fails, leaving the operand stack empty either way.
         */
        void cond(Node n, Label no) {
            if (n instanceof All all) {
                // Any kid's failure is the whole node's failure. An All with no kids emits nothing
                // and so always passes.
                for (Node k : all.kids) cond(k, no);
            } else if (n instanceof Any any) {
                // An Any with no kids can never pass.
                if (any.kids.length == 0) {
                    mv.visitJumpInsn(Opcodes.GOTO, no);
                    return;
                }
                Label yes = new Label();
                // Each kid except the last fails over to its own next label and jumps to yes on
                // success. With three kids: k0 fails to next0, k1 fails to next1, k2 fails to no.
                for (int i = 0; i < any.kids.length - 1; i++) {
                    Label next = new Label();
                    cond(any.kids[i], next);
                    mv.visitJumpInsn(Opcodes.GOTO, yes);
                    mv.visitLabel(next);
                }
                cond(any.kids[any.kids.length - 1], no);
                mv.visitLabel(yes);
            } else if (n instanceof Not not) {
                // The kid's failure lands on kidNo and falls through as a pass, while the kid's
                // success jumps to no.
                Label kidNo = new Label();
                cond(not.kid, kidNo);
                mv.visitJumpInsn(Opcodes.GOTO, no);
                mv.visitLabel(kidNo);
            } else if (n instanceof True) {
                // never fails
            } else if (n instanceof Opaque opaque) {
                // Clearing memo slots around the call means any leaf after it reads its state
                // again through read instead of reusing one cached before the call.
                forget();
                constant(opaque.predicate, PREDICATE);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                // Called with the level and the position through the two-Object test signature;
                // reads in local 3 is not passed.
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, PREDICATE, "test", "(Ljava/lang/Object;Ljava/lang/Object;)Z", true);
                forget();
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (n instanceof Sturdy sturdy) {
                // The direction goes in as a constant field, after the three offsets, to match
                // STURDY_DESC.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                pushInt(mv, sturdy.dx);
                pushInt(mv, sturdy.dy);
                pushInt(mv, sturdy.dz);
                constant(sturdy.direction, DIRECTION);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROGRAMS, "sturdy", STURDY_DESC, false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (n instanceof Leaf leaf) {
                // state() leaves exactly one block state on the stack, and leafTest consumes it.
                state(leaf);
                leafTest(leaf, no);
            } else {
                throw new IllegalStateException("unknown node " + n);
            }
        }

        /**
         * Resets every memo slot to null, the same way test's prologue does.
         */
        void forget() {
            for (int s = 0; s < slots; s++) {
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitVarInsn(Opcodes.ASTORE, memo(s));
            }
        }

        /**
         * For a leaf with slot >= 0, the cached value is loaded and DUP'd. If it is non-null, the
         * code jumps to have with one copy still on the stack. Otherwise the null is popped, read
         * is called, and the result is DUP'd and stored, so both paths reach have with one state.
         * Leaves with a negative slot always call read.
         */
        void state(Leaf leaf) {
            Label have = null;
            if (leaf.slot >= 0) {
                have = new Label();
                mv.visitVarInsn(Opcodes.ALOAD, memo(leaf.slot));
                mv.visitInsn(Opcodes.DUP);
                mv.visitJumpInsn(Opcodes.IFNONNULL, have);
                mv.visitInsn(Opcodes.POP);
            }
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            pushInt(mv, leaf.dx);
            pushInt(mv, leaf.dy);
            pushInt(mv, leaf.dz);
            // Reads the state at the leaf's offset from the position, using the reads helper.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROGRAMS, "read", READ_DESC, false);
            if (have != null) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitVarInsn(Opcodes.ASTORE, memo(leaf.slot));
                mv.visitLabel(have);
            }
        }

        /**
         * Consumes the state on the stack and jumps to no when the test is false.
         */
        void leafTest(Leaf leaf, Label no) {
            var mv = this.mv;
            if (leaf instanceof OneBlock one) {
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, GET_BLOCK, "()L" + BLOCK + ";", false);
                constant(one.block, BLOCK);
                // Blocks are compared by reference identity.
                mv.visitJumpInsn(Opcodes.IF_ACMPNE, no);
            } else if (leaf instanceof FewBlocks few) {
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, GET_BLOCK, "()L" + BLOCK + ";", false);
                // The block is kept in scratch because each comparison reloads it. Any match jumps
                // to yes; if none match, control falls to the GOTO no, so an empty block list
                // always fails.
                mv.visitVarInsn(Opcodes.ASTORE, scratch());
                Label yes = new Label();
                for (Object b : few.blocks) {
                    mv.visitVarInsn(Opcodes.ALOAD, scratch());
                    constant(b, BLOCK);
                    mv.visitJumpInsn(Opcodes.IF_ACMPEQ, yes);
                }
                mv.visitJumpInsn(Opcodes.GOTO, no);
                mv.visitLabel(yes);
            } else if (leaf instanceof ManyBlocks many) {
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, GET_BLOCK, "()L" + BLOCK + ";", false);
                mv.visitVarInsn(Opcodes.ASTORE, scratch());
                // The set is pushed first as the receiver, then the block as the argument to
                // contains.
                constant(many.blocks, REF_SET);
                mv.visitVarInsn(Opcodes.ALOAD, scratch());
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, REF_SET, "contains", "(Ljava/lang/Object;)Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (leaf instanceof InSet set) {
                // The state already on the stack is the receiver of is(HolderSet).
                constant(set.set, HOLDER_SET);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, STATE_IS_SET, "(L" + HOLDER_SET + ";)Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (leaf instanceof InTag tag) {
                constant(tag.tag, TAG_KEY);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, STATE_IS_TAG, "(L" + TAG_KEY + ";)Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (leaf instanceof InFluids fluids) {
                // Converts the state to its fluid state before testing the fluid set.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, GET_FLUID_STATE, "()L" + FLUID_STATE + ";", false);
                constant(fluids.fluids, HOLDER_SET);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, FLUID_STATE, FLUID_IS_SET, "(L" + HOLDER_SET + ";)Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (leaf instanceof Solid) {
                // Uses the state's own solidity flag, with no lookup of constants.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, IS_SOLID, "()Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else if (leaf instanceof Replaceable) {
                // Tests whether the state can be replaced, using the state's own flag.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STATE, CAN_BE_REPLACED, "()Z", false);
                mv.visitJumpInsn(Opcodes.IFEQ, no);
            } else {
                throw new IllegalStateException("unknown leaf " + leaf);
            }
        }
    }

    /**
     * Picks the shortest push instruction. ICONST_0 + v works because ICONST_M1..ICONST_5 are
     * consecutive opcodes, so -1 gives ICONST_M1. For example, 100 uses BIPUSH, 1000 uses SIPUSH
     * and 70000 uses LDC.
     */
    private static void pushInt(MethodVisitor mv, int v) {
        if (v >= -1 && v <= 5) mv.visitInsn(Opcodes.ICONST_0 + v);
        else if (v >= -128 && v <= 127) mv.visitIntInsn(Opcodes.BIPUSH, v);
        else if (v >= -32768 && v <= 32767) mv.visitIntInsn(Opcodes.SIPUSH, v);
        else mv.visitLdcInsn(v);
    }
}
