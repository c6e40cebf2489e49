// Stand-in for Minecraft's Climate: climate points, parameter lists and a plain nearest-point search.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion,
                                     float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
        public long[] toParameterArray() {
            return new long[]{temperature, humidity, continentalness, erosion, depth, weirdness, 0L};
        }
    }

    public record Parameter(long min, long max) {
        public long distance(long target) {
            long above = target - max;
            long below = min - target;
            return above > 0L ? above : Math.max(below, 0L);
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
                                 Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        public List<Parameter> parameterSpace() {
            return List.of(temperature, humidity, continentalness, erosion, depth, weirdness, new Parameter(offset, offset));
        }
    }

    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;
        public final RTree<T> index;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            this.values = values;
            this.index = RTree.create(values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        public T findValue(TargetPoint target) {
            return index.search(target, RTree.Node::distance);
        }
    }

    public interface DistanceMetric<T> {
        long distance(RTree.Node<T> node, long[] target);
    }

    /** The parameter points as leaves of a tree of subtrees; a search walks it for the nearest. */
    public static final class RTree<T> {
        public final Node<T> root;
        public final ThreadLocal<Leaf<T>> lastResult = new ThreadLocal<>();

        private RTree(Node<T> root) {
            this.root = root;
        }

        public static <T> RTree<T> create(List<Pair<ParameterPoint, T>> values) {
            List<Node<T>> leaves = new ArrayList<>();
            for (Pair<ParameterPoint, T> entry : values) {
                leaves.add(new Leaf<>(entry.getFirst(), entry.getSecond()));
            }
            // An empty list builds an empty tree here, whose searches then have no leaf to return;
            // the game's RTree.create rejects an empty list with an IllegalArgumentException, and
            // its SubTree likewise demands at least one child.
            return new RTree<>(leaves.isEmpty() ? new SubTree<>(leaves) : build(leaves));
        }

        /**
         * Up to six nodes under one subtree, sorted by their distance from the origin; more are split
         * along the dimension whose buckets (of a power of six nodes) span the least, and each bucket
         * built alike.
         */
        private static <T> Node<T> build(List<? extends Node<T>> children) {
            if (children.size() == 1) return children.get(0);
            if (children.size() <= 6) {
                List<Node<T>> sorted = new ArrayList<>(children);
                sorted.sort(Comparator.comparingLong(node -> {
                    long sum = 0L;
                    for (int d = 0; d < 7; d++) sum += Math.abs((node.parameterSpace[d].min() + node.parameterSpace[d].max()) / 2L);
                    return sum;
                }));
                return new SubTree<>(sorted);
            }
            long bestCost = Long.MAX_VALUE;
            int bestDimension = -1;
            List<SubTree<T>> best = null;
            for (int d = 0; d < 7; d++) {
                sort(children, d, false);
                List<SubTree<T>> buckets = bucketize(children);
                long cost = 0L;
                for (SubTree<T> bucket : buckets) {
                    for (Parameter p : bucket.parameterSpace) cost += Math.abs(p.max() - p.min());
                }
                if (bestCost > cost) {
                    bestCost = cost;
                    bestDimension = d;
                    best = buckets;
                }
            }
            sort(best, bestDimension, true);
            List<Node<T>> built = new ArrayList<>();
            for (SubTree<T> bucket : best) built.add(build(Arrays.asList(bucket.children)));
            return new SubTree<>(built);
        }

        private static <T> void sort(List<? extends Node<T>> nodes, int dimension, boolean absolute) {
            Comparator<Node<T>> order = byCenter(dimension, absolute);
            for (int d = 1; d < 7; d++) order = order.thenComparing(byCenter((dimension + d) % 7, absolute));
            nodes.sort(order);
        }

        private static <T> Comparator<Node<T>> byCenter(int dimension, boolean absolute) {
            return Comparator.comparingLong(node -> {
                long center = (node.parameterSpace[dimension].min() + node.parameterSpace[dimension].max()) / 2L;
                return absolute ? Math.abs(center) : center;
            });
        }

        private static <T> List<SubTree<T>> bucketize(List<? extends Node<T>> nodes) {
            List<SubTree<T>> buckets = new ArrayList<>();
            List<Node<T>> bucket = new ArrayList<>();
            int size = (int) Math.pow(6.0, Math.floor(Math.log(nodes.size() - 0.01) / Math.log(6.0)));
            for (Node<T> node : nodes) {
                bucket.add(node);
                if (bucket.size() >= size) {
                    buckets.add(new SubTree<>(bucket));
                    bucket = new ArrayList<>();
                }
            }
            if (!bucket.isEmpty()) buckets.add(new SubTree<>(bucket));
            return buckets;
        }

        public T search(TargetPoint target, DistanceMetric<T> distance) {
            long[] point = target.toParameterArray();
            Leaf<T> best = root.search(point, lastResult.get(), distance);
            lastResult.set(best);
            return best.value;
        }

        public abstract static class Node<T> {
            public final Parameter[] parameterSpace;

            protected Node(List<Parameter> parameterSpace) {
                this.parameterSpace = parameterSpace.toArray(new Parameter[0]);
            }

            protected abstract Leaf<T> search(long[] target, Leaf<T> candidate, DistanceMetric<T> distance);

            protected long distance(long[] target) {
                long sum = 0L;
                for (int i = 0; i < 7; i++) {
                    long d = parameterSpace[i].distance(target[i]);
                    sum += d * d;
                }
                return sum;
            }
        }

        public static final class Leaf<T> extends Node<T> {
            public final T value;

            Leaf(ParameterPoint point, T value) {
                super(point.parameterSpace());
                this.value = value;
            }

            @Override
            protected Leaf<T> search(long[] target, Leaf<T> candidate, DistanceMetric<T> distance) {
                return this;
            }
        }

        public static final class SubTree<T> extends Node<T> {
            public final Node<T>[] children;

            @SuppressWarnings("unchecked")
            SubTree(List<? extends Node<T>> children) {
                super(bounds(children));
                this.children = children.toArray(new Node[0]);
            }

            private static <T> List<Parameter> bounds(List<? extends Node<T>> children) {
                List<Parameter> space = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    long min = Long.MAX_VALUE;
                    long max = Long.MIN_VALUE;
                    for (Node<T> child : children) {
                        min = Math.min(min, child.parameterSpace[i].min());
                        max = Math.max(max, child.parameterSpace[i].max());
                    }
                    space.add(new Parameter(min, max));
                }
                return space;
            }

            @Override
            protected Leaf<T> search(long[] target, Leaf<T> candidate, DistanceMetric<T> distance) {
                long best = candidate == null ? Long.MAX_VALUE : distance.distance(candidate, target);
                Leaf<T> result = candidate;
                for (Node<T> child : children) {
                    if (distance.distance(child, target) < best) {
                        Leaf<T> leaf = child.search(target, result, distance);
                        long d = distance.distance(leaf, target);
                        if (d < best) {
                            best = d;
                            result = leaf;
                        }
                    }
                }
                return result;
            }
        }
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          List<ParameterPoint> spawnTarget) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return target((float) temperature.compute(at), (float) humidity.compute(at), (float) continentalness.compute(at),
                    (float) erosion.compute(at), (float) depth.compute(at), (float) weirdness.compute(at));
        }

        /** The block column, on a 512-block grid within 2048 blocks of the origin, whose climate lies nearest a spawn target. */
        public net.minecraft.core.BlockPos findSpawnPosition() {
            if (spawnTarget.isEmpty()) return net.minecraft.core.BlockPos.ZERO;
            int bestX = 0, bestZ = 0;
            long best = Long.MAX_VALUE;
            // Only a 9 by 9 grid of 512-block steps is scanned here, with distance from the origin
            // used just to break ties; the game's spawn search samples with depth set to 0, adds
            // the squared distance from the origin to a scaled climate fitness, and refines around
            // its best point in a second, finer spiral pass.
            for (int x = -2048; x <= 2048; x += 512) {
                for (int z = -2048; z <= 2048; z += 512) {
                    long[] at = sample(x >> 2, 0, z >> 2).toParameterArray();
                    for (ParameterPoint point : spawnTarget) {
                        List<Parameter> space = point.parameterSpace();
                        long fitness = 0L;
                        for (int i = 0; i < space.size(); i++) {
                            long d = space.get(i).distance(at[i]);
                            fitness += d * d;
                        }
                        if (fitness < best || fitness == best && (long) x * x + (long) z * z < (long) bestX * bestX + (long) bestZ * bestZ) {
                            best = fitness;
                            bestX = x;
                            bestZ = z;
                        }
                    }
                }
            }
            return new net.minecraft.core.BlockPos(bestX, 0, bestZ);
        }
    }
}
