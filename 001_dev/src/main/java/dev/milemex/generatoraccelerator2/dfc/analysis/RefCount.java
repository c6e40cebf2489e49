/*
 * Counts how often each density node is referenced in a DAG reached from a list of roots, and
 * records a post-order of the distinct nodes. RefCount.of walks each root depth-first through
 * visit. The first arrival at a node sets its count to 1, recurses into its children and then
 * appends the node to the order; any later arrival only raises the count. The static children
 * method supplies the edges for that walk and is public, so other analyses can follow the same
 * edges. intChildren passes through int subtrees, which are never counted, to reach the density
 * nodes beneath them.
 */
package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference counts over the node DAG: how many times each node is reached from the roots and its parents, plus a
 * post-order of the distinct nodes.
 */
public final class RefCount {
    /**
     * Identity keys, so two equal but distinct node instances are counted separately.
     */
    private final Map<Node, Integer> counts = new IdentityHashMap<>();
    private final List<Node> order = new ArrayList<>(); // post-order: children before parents

    public static RefCount of(List<Node> roots) {
        RefCount rc = new RefCount();
        for (Node r : roots)
            rc.visit(r);
        return rc;
    }

    /**
     * A repeated node returns before recursing, so each subtree is walked once, and a child shared
     * by k parent edges ends with count k. Example: Ap2(x, x) as the only root gives x a count of
     * 2, the Ap2 a count of 1, and the order [x, Ap2].
     */
    private void visit(Node n) {
        Integer c = counts.get(n);
        if (c != null) {
            counts.put(n, c + 1);
            return;
        }
        counts.put(n, 1);
        for (Node child : children(n))
            visit(child);
        // The node is appended only after all of its children have been visited, which gives the
        // children-before-parents order.
        order.add(n);
    }

    public int count(Node n) {
        // Nodes never reached from the roots report 0.
        Integer c = counts.get(n);
        return c == null ? 0 : c;
    }

    /** Every node exactly once, children before parents. */
    public List<Node> postOrder() {
        return order;
    }

    /** Density-IR children, including those reached through {@link INode} int subtrees. */
    public static List<Node> children(Node n) {
        // Duplicates are kept, so a node used twice by one parent appears twice here and is
        // counted twice by visit.
        List<Node> out = new ArrayList<>(3);
        switch (n) {
            case Node.Ap2 a -> {
                out.add(a.a());
                out.add(a.b());
            }
            case Node.MulOrAdd m -> out.add(m.input());
            case Node.Mapped m -> out.add(m.input());
            case Node.Clamp c -> out.add(c.input());
            case Node.RangeChoice r -> {
                out.add(r.input());
                out.add(r.inRange());
                out.add(r.outRange());
            }
            case Node.ShiftedNoise s -> {
                out.add(s.shiftX());
                out.add(s.shiftY());
                out.add(s.shiftZ());
            }
            case Node.Weird w -> out.add(w.input());
            // Only spline coordinate nodes become children; constant spline leaves add nothing.
            case Node.Spline s -> splineCoords(s.spline(), out);
            case Node.BlendDensity b -> out.add(b.input());
            case Node.Marker m -> out.add(m.child());
            case Node.Select s -> {
                condChildren(s.cond(), out);
                out.add(s.whenJump());
                out.add(s.whenFall());
            }
            case Node.StaticCall c -> {
                for (Object a : c.args()) {
                    if (a instanceof Node nn)
                        out.add(nn);
                    else
                        intChildren((INode) a, out);
                }
            }
            case Node.NoiseAt na -> {
                out.add(na.x());
                out.add(na.y());
                out.add(na.z());
            }
            case Node.IntToDouble i -> intChildren(i.value(), out);
            case Node.RoundFloat r -> out.add(r.value());
            default -> {
            } // leaves
        }
        return out;
    }

    private static void condChildren(Node.Cond c, List<Node> out) {
        // ICMP conditions compare int subtrees, so their density children are found through
        // intChildren; other kinds hold density operands directly.
        if (c.kind() == Node.CmpKind.ICMP) {
            intChildren(c.intA(), out);
            intChildren(c.intB(), out);
        } else {
            out.add(c.a());
            out.add(c.b());
        }
    }

    public static void intChildren(INode n, List<Node> out) {
        switch (n) {
            case INode.IntBin b -> {
                intChildren(b.a(), out);
                intChildren(b.b(), out);
            }
            case INode.IntNeg g -> intChildren(g.a(), out);
            // DoubleToInt is where an int subtree leads back to a density node, which becomes a
            // child.
            case INode.DoubleToInt d -> out.add(d.value());
            case INode.IntStaticCall c -> {
                for (Object a : c.args()) {
                    if (a instanceof Node nn)
                        out.add(nn);
                    else
                        intChildren((INode) a, out);
                }
            }
            case INode.SelectInt s -> {
                condChildren(s.cond(), out);
                intChildren(s.whenJump(), out);
                intChildren(s.whenFall(), out);
            }
            default -> {
            } // IntConst, IntCoord
        }
    }

    /**
     * Recurses through nested multi-point splines and collects every coordinate depth-first, in
     * the order of the values.
     */
    private static void splineCoords(Node.SplineSpec s, List<Node> out) {
        if (s instanceof Node.SplineMulti m) {
            out.add(m.coordinate());
            for (Node.SplineSpec v : m.values())
                splineCoords(v, out);
        }
    }
}
