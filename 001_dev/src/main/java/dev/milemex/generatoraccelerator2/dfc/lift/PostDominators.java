package dev.milemex.generatoraccelerator2.dfc.lift;

import java.util.BitSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

/** Immediate post-dominators over a method's instruction list. */
public final class PostDominators {

    private PostDominators() {}

    /**
     * For each instruction index, the index of its immediate post-dominator: {@code insns.size()}
     * stands for the method exit, a negative value for none (an instruction that never reaches the
     * exit). Labels, frames and line numbers fall through to the next instruction.
     */
    public static int[] compute(InsnList insns) {
        // Nodes are the n instructions plus one virtual exit node at index n.
        int n = insns.size();
        int exit = n;
        int[][] succ = new int[n][];
        for (int i = 0; i < n; i++) {
            succ[i] = successors(insns, insns.get(i), i, exit);
        }
        // pdom(exit) = {exit}; pdom(i) = {i} ∪ ⋂ pdom(successors), from the full set downwards.
        BitSet[] pdom = new BitSet[n + 1];
        for (int i = 0; i < n; i++) {
            pdom[i] = new BitSet(n + 1);
            // Every node but the exit starts at the full set, so each pass can only shrink it.
            pdom[i].set(0, n + 1);
        }
        pdom[exit] = new BitSet(n + 1);
        pdom[exit].set(exit);
        boolean changed = true;
        while (changed) {
            changed = false;
            // Reverse order converges fast on forward-only code: successors come later.
            for (int i = n - 1; i >= 0; i--) {
                BitSet next = null;
                for (int s : succ[i]) {
                    if (next == null) next = (BitSet) pdom[s].clone();
                    else next.and(pdom[s]);
                }
                if (next == null) next = new BitSet(n + 1);
                next.set(i);
                if (!next.equals(pdom[i])) {
                    pdom[i] = next;
                    changed = true;
                }
            }
        }
        int[] ipdom = new int[n];
        for (int i = 0; i < n; i++) {
            // Without the exit among its post-dominators the instruction never reaches it.
            if (!pdom[i].get(exit)) {
                ipdom[i] = -1;
                continue;
            }
            // The strict post-dominators form a chain; the immediate one has the largest set.
            int best = -1;
            int bestSize = -1;
            // Example: if i reaches the exit through a then b, pdom(a) = {a, b, exit} has 3 bits
            // and pdom(b) = {b, exit} has 2, so a is chosen.
            for (int d = pdom[i].nextSetBit(0); d >= 0; d = pdom[i].nextSetBit(d + 1)) {
                if (d == i) continue;
                int size = pdom[d].cardinality();
                if (size > bestSize) {
                    bestSize = size;
                    best = d;
                }
            }
            ipdom[i] = best;
        }
        return ipdom;
    }

    private static int[] successors(InsnList insns, AbstractInsnNode in, int i, int exit) {
        int op = in.getOpcode();
        int next = i + 1; // equals exit past the last instruction
        if (in instanceof JumpInsnNode j) {
            // A label's index; the label falls through, so the jump in effect lands on the next
            // real instruction.
            int target = insns.indexOf(j.label);
            if (op == Opcodes.GOTO) return new int[]{target};
            if (op == Opcodes.JSR) return new int[]{target};
            // Conditional jumps: fall-through first, then the target.
            return new int[]{next, target};
        }
        if (in instanceof TableSwitchInsnNode t) return targets(insns, t.dflt, t.labels);
        if (in instanceof LookupSwitchInsnNode t) return targets(insns, t.dflt, t.labels);
        // IRETURN to RETURN spans all six return opcodes; returns and throws go straight to the
        // exit, so exception handlers add no edges.
        if ((op >= Opcodes.IRETURN && op <= Opcodes.RETURN) || op == Opcodes.ATHROW || op == Opcodes.RET) {
            return new int[]{exit};
        }
        return new int[]{next};
    }

    private static int[] targets(InsnList insns, LabelNode dflt, java.util.List<LabelNode> labels) {
        int[] out = new int[labels.size() + 1];
        // Slot 0 is the default target, then the case labels in order; duplicates are kept.
        out[0] = insns.indexOf(dflt);
        for (int k = 0; k < labels.size(); k++) out[k + 1] = insns.indexOf(labels.get(k));
        return out;
    }
}
