package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.codegen.DfcCompileException;
import dev.milemex.generatoraccelerator2.dfc.codegen.Emitter;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ProgramCompiler;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Interval bounds on the interpolated roots the final density reads, used to decide whether a cell
 * is entirely sky.
 *
 * <p>Subtrees that depend on x and z only become leaves, evaluated once per column by a compiled
 * point program; everything above them is propagated as an interval over the cell's y span.
 */
public final class SkyBounds {

  /**
   * Switch for the sky bounds; setting the JVM property {@code generatoraccelerator2.dfc.skyCorners}
   * to {@code false} disables them.
   */
  public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.dfc.skyCorners"));

  private final Op[] roots;
  /** Null when no subtree depends on x and z only. */
  @Nullable private final PointTemplate leaves;
  private final int leafCount;
  private final CellBounds perBlock;

  private sealed interface Op
      permits Leaf, Fixed, YGrad, Bin, Affine, MapOp, Clamp, Range {
  }

  /** Computed once per (x, z). */
  private record Leaf(int index) implements Op {
  }

  private record Fixed(double lo, double hi) implements Op {
  }

  /** A {@code y_clamped_gradient}, bounded over the current y span. */
  private record YGrad(int fromY, int toY, double fromValue, double toValue) implements Op {
  }

  private record Bin(Node.Ap2Type type, Op a, Op b) implements Op {
  }

  /** {@code input * argument} when mul, {@code input + argument} otherwise. */
  private record Affine(boolean mul, Op input, double argument) implements Op {
  }

  private record MapOp(Node.MappedType type, Op input) implements Op {
  }

  private record Clamp(Op input, double lo, double hi) implements Op {
  }

  private record Range(Op input, double minInclusive, double maxExclusive, Op inRange, Op outRange)
      implements Op {
  }

  private SkyBounds(Op[] roots, @Nullable PointTemplate leaves, int leafCount, CellBounds perBlock) {
    this.roots = roots;
    this.leaves = leaves;
    this.leafCount = leafCount;
    this.perBlock = perBlock;
  }

  /**
   * The derived bounds, or the reason they could not be derived.
   */
  public record Result(@Nullable SkyBounds bounds, @Nullable String reason) {
  }

  /**
   * @param finalDensity the final density's cell bounds, whose interpolated roots get bounded.
   * @return the bounds when every root the final density reads could be covered, else the reason.
   */
  public static Result of(List<Node.Marker> rootMarkers, CellBounds finalDensity, List<NoiseSpec> specs,
                          List<BlendedSpec> blended) {
    int[] read = finalDensity.interpolatedRoots();
    if (read.length == 0) {
      return new Result(null, "the final density reads no interpolated root");
    }
    Builder b = new Builder(blended);
    Op[] roots = new Op[rootMarkers.size()];
    // Only roots the final density reads get ops; any others stay null and roots() skips them.
    for (int r : read) {
      if (r < 0 || r >= roots.length) {
        return new Result(null, "root " + r + " is not a column root");
      }
      // The Builder is shared across roots, so a subtree that appears under several roots becomes
      // one op and one leaf.
      @Nullable Op op = b.build(rootMarkers.get(r).child());
      if (op == null) {
        return new Result(null, "root " + r + " has " + b.uncovered);
      }
      roots[r] = op;
    }

    @Nullable PointTemplate program = null;
    if (!b.leafNodes.isEmpty()) {
      try {
        program = ProgramCompiler.compilePointTemplate("sky-xz", b.leafNodes, specs, blended,
            Emitter.Mode.COLUMN);
      } catch (DfcCompileException e) {
        return new Result(null, "the x/z program failed: " + e.getMessage());
      }
    }
    return new Result(new SkyBounds(roots, program, b.leafNodes.size(), finalDensity), null);
  }

  public DensityFunction[] externTemplates() {
    return leaves == null ? new DensityFunction[0] : leaves.externTemplates;
  }

  public Column forChunk(DensityFunction[] externs) {
    return new Column(leaves == null ? null : leaves.instantiate(externs),
        leaves == null ? 0 : leaves.scratchSize());
  }

  /**
   * Builds the op tree, turning subtrees that depend on x and z only into leaves.
   */
  private static final class Builder {
    final List<BlendedSpec> blended;

    Builder(List<BlendedSpec> blended) {
      this.blended = blended;
    }

    final CoordDeps deps = new CoordDeps(true);
    final List<Node> leafNodes = new ArrayList<>();
    final Map<Node, Integer> leafIndex = new IdentityHashMap<>();
    /** Memoised per node so shared subtrees share one op. */
    final Map<Node, Op> built = new IdentityHashMap<>();
    /** What stopped the build. */
    String uncovered = "a node the bounds do not cover";

    @Nullable
    Op build(Node n) {
      @Nullable Op op = built.get(n);
      if (op == null) {
        op = make(n);
        if (op == null) {
          return null;
        }
        built.put(n, op);
      }
      return op;
    }

    @Nullable
    private Op make(Node n) {
      if (n instanceof Node.Const c) {
        return new Fixed(c.value(), c.value());
      }
      // Checked after the Const case, so constants become Fixed ops and do not use a leaf slot;
      // any other x/z-only subtree is deduplicated by identity into one leaf.
      if (deps.of(n).isXzOrConst()) {
        // Evaluated once per column by the compiled x/z program.
        Integer i = leafIndex.get(n);
        if (i == null) {
          i = leafNodes.size();
          leafNodes.add(n);
          leafIndex.put(n, i);
        }
        return new Leaf(i);
      }
      return switch (n) {
        case Node.Ap2 a -> {
          @Nullable Op x = build(a.a());
          // Operands are built left to right and stop at the first failure, so uncovered keeps the
          // first reason.
          @Nullable Op y = x == null ? null : build(a.b());
          yield y == null ? null : new Bin(a.type(), x, y);
        }
        case Node.MulOrAdd m -> {
          @Nullable Op x = build(m.input());
          yield x == null ? null : new Affine(m.mul(), x, m.argument());
        }
        case Node.Mapped m -> {
          @Nullable Op x = build(m.input());
          yield x == null ? null : new MapOp(m.type(), x);
        }
        case Node.Clamp c -> {
          @Nullable Op x = build(c.input());
          yield x == null ? null : new Clamp(x, c.lo(), c.hi());
        }
        case Node.RangeChoice r -> {
          @Nullable Op x = build(r.input());
          @Nullable Op in = x == null ? null : build(r.inRange());
          @Nullable Op out = in == null ? null : build(r.outRange());
          yield out == null ? null
              : new Range(x, r.minInclusive(), r.maxExclusive(), in, out);
        }
        case Node.YGradient y -> new YGrad(y.fromY(), y.toY(), y.fromValue(), y.toValue());
        case Node.Noise x -> bounded(x.min(), x.max());
        case Node.ShiftedNoise x -> bounded(x.min(), x.max());
        case Node.Shift x -> bounded(x.min(), x.max());
        case Node.Weird x -> bounded(x.min(), x.max());
        case Node.Blended x -> bounded(-blended.get(x.spec()).bound(), blended.get(x.spec()).bound());
        // The declared bounds are rounded to float and widened by two float ulps each way.
        case Node.Spline x -> bounded(Math.nextDown(Math.nextDown((float) x.min())),
            Math.nextUp(Math.nextUp((float) x.max())));
        // Blend density is bounded as its input; this relies on the x/z program's context, which
        // never blends.
        case Node.BlendDensity x -> build(x.input());
        case Node.Marker m -> switch (m.type()) {
          case CACHE_ONCE -> build(m.child());
          // A cache_2d reached here reads y, because x/z-only subtrees were turned into leaves
          // above. Only its declared bounds are used.
          case CACHE_2D -> bounded(m.child().min(), m.child().max());
          default -> missing("a " + m.type().name().toLowerCase(Locale.ROOT) + " inside");
        };
        default -> missing(n.getClass().getSimpleName());
      };
    }

    @Nullable
    private Op missing(String what) {
      uncovered = what;
      return null;
    }

    @Nullable
    private Op bounded(double lo, double hi) {
      return Double.isFinite(lo) && Double.isFinite(hi)
          ? new Fixed(lo, hi) : missing("a leaf without finite bounds");
    }
  }

  /**
   * The point context handed to the x/z program; it never blends.
   */
  private static final class At implements DensityFunction.FunctionContext {
    int x, y, z;

    @Override
    public int blockX() {
      return x;
    }

    @Override
    public int blockY() {
      return y;
    }

    @Override
    public int blockZ() {
      return z;
    }

    @Override
    public Blender getBlender() {
      return Blender.empty();
    }
  }

  /**
   * One worker's walk state. Not thread-safe: the column's scratch, leaf values, and {@link CellBounds}
   * are its own.
   */
  public final class Column {
    @Nullable private final PointProgram program;
    private final double[] scratch;
    private final double[] leafValues;
    private final At at = new At();
    private final CellBounds cell;
    private int y0;
    private int y1;
    private double lo;
    private double hi;

    private Column(@Nullable PointProgram program, int scratchSize) {
      this.program = program;
      this.cell = perBlock.fresh();
      // At least one slot, so the arrays are never zero-length even with no leaves.
      this.scratch = new double[Math.max(1, scratchSize)];
      this.leafValues = new double[Math.max(1, leafCount)];
    }

    /**
     * Evaluates the x/z leaves for this column.
     */
    public void column(int x, int y, int z) {
      // With no x/z leaves there is nothing to compute per column.
      if (program != null) {
        at.x = x;
        at.y = y;
        at.z = z;
        program.computeAll(at, scratch, leafValues);
      }
    }

    /**
     * Writes each root's value envelope over a y span, rounded outward.
     */
    public void roots(int fromY, int toY, double[] rootLo, double[] rootHi) {
      this.y0 = fromY;
      this.y1 = toY;
      for (int r = 0; r < roots.length; r++) {
        Op op = roots[r];
        if (op == null) {
          continue;
        }
        eval(op);
        // Widens each end outward by a relative 1e-9 plus an absolute 1e-9, so a root whose bound
        // is exactly 0 still moves, e.g. lo 2.0 becomes 2.0 - 3e-9.
        rootLo[r] = lo - (Math.abs(lo) * 1.0e-9 + 1.0e-9);
        rootHi[r] = hi + (Math.abs(hi) * 1.0e-9 + 1.0e-9);
      }
    }

    /**
     * @return whether the cell bounds classify the XZ extent starting at (x0, z0) with width w over
     *     the block range [yFrom, yTo] as entirely sky.
     */
    public boolean sky(double[] rootLo, double[] rootHi, int x0, int yFrom, int z0, int w, int yTo) {
      // Sky is only the classification result 1.
      return cell.classifyIntervals(rootLo, rootHi, x0, yFrom, z0, w, yTo) == 1;
    }

    /** Recurses the op tree computing {@link #lo}/{@link #hi} for the current y0/y1. */
    private void eval(Op op) {
      switch (op) {
        // A leaf is a single per-column value, so its interval has zero width.
        case Leaf l -> set(leafValues[l.index()], leafValues[l.index()]);
        case Fixed f -> set(f.lo(), f.hi());
        case YGrad g -> {
          // The gradient is monotone in y, so its values at the span ends bound it over the whole
          // span.
          double a = Interpreter.clampedMap(y0, g.fromY(), g.toY(), g.fromValue(), g.toValue());
          double b = Interpreter.clampedMap(y1, g.fromY(), g.toY(), g.fromValue(), g.toValue());
          set(Math.min(a, b), Math.max(a, b));
        }
        case Bin b -> {
          eval(b.a());
          double alo = lo;
          double ahi = hi;
          eval(b.b());
          switch (b.type()) {
            case ADD -> set(alo + lo, ahi + hi);
            case MUL -> mul(alo, ahi, lo, hi);
            case MIN -> set(Math.min(alo, lo), Math.min(ahi, hi));
            case MAX -> set(Math.max(alo, lo), Math.max(ahi, hi));
            // Any other binary type leaves lo/hi as the second operand's interval.
            default -> {
            }
          }
        }
        case Affine a -> {
          eval(a.input());
          if (a.mul()) {
            mul(lo, hi, a.argument(), a.argument());
          } else {
            set(lo + a.argument(), hi + a.argument());
          }
        }
        case MapOp m -> {
          eval(m.input());
          mapped(m.type());
        }
        case Clamp c -> {
          eval(c.input());
          set(Interpreter.clamp(lo, c.lo(), c.hi()), Interpreter.clamp(hi, c.lo(), c.hi()));
        }
        case Range r -> {
          eval(r.input());
          double ilo = lo;
          double ihi = hi;
          // The input interval [ilo, ihi] can reach the in-range branch only if it overlaps
          // [minInclusive, maxExclusive); it can reach the out-range branch if it extends below
          // the minimum or reaches the maximum.
          boolean canIn = ihi >= r.minInclusive() && ilo < r.maxExclusive();
          boolean canOut = ilo < r.minInclusive() || ihi >= r.maxExclusive();
          if (canIn && !canOut) {
            eval(r.inRange());
          } else if (canOut && !canIn) {
            eval(r.outRange());
          } else {
            eval(r.inRange());
            double inLo = lo;
            double inHi = hi;
            eval(r.outRange());
            set(Math.min(inLo, lo), Math.max(inHi, hi));
          }
        }
      }
    }

    private void set(double lo, double hi) {
      this.lo = lo;
      this.hi = hi;
    }

    /**
     * Takes the min and max of all four endpoint products, because signs can flip which corner is
     * extreme, e.g. [-2, 3] * [-1, 4] gives [-8, 12].
     */
    private void mul(double alo, double ahi, double blo, double bhi) {
      double p = alo * blo;
      double q = alo * bhi;
      double r = ahi * blo;
      double s = ahi * bhi;
      set(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
    }

    /**
     * Maps the current interval through the given mapped type.
     */
    private void mapped(Node.MappedType type) {
      double a = lo;
      double b = hi;
      switch (type) {
        case ABS -> {
          if (a >= 0) {
            set(a, b);
          } else if (b <= 0) {
            set(-b, -a);
          } else {
            set(0.0, Math.max(-a, b));
          }
        }
        case SQUARE -> {
          double p = a * a;
          double q = b * b;
          set(a <= 0 && b >= 0 ? 0.0 : Math.min(p, q), Math.max(p, q));
        }
        // These mappings are monotone non-decreasing, so mapping the endpoints is enough.
        case CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE -> set(Interpreter.mapped(type, a), Interpreter.mapped(type, b));
        // An interval that straddles or touches zero has an unbounded reciprocal, so it becomes
        // the whole line; otherwise 1/x is decreasing, so the ends swap.
        case INVERT -> set(a > 0 || b < 0 ? 1.0 / b : Double.NEGATIVE_INFINITY,
            a > 0 || b < 0 ? 1.0 / a : Double.POSITIVE_INFINITY);
        // Endpoint images, widened by four ulps each way.
        case SQUEEZE -> {
          double fa = Interpreter.mapped(type, a);
          double fb = Interpreter.mapped(type, b);
          set(Math.nextDown(Math.nextDown(Math.nextDown(Math.nextDown(fa)))),
              Math.nextUp(Math.nextUp(Math.nextUp(Math.nextUp(fb)))));
        }
      }
    }
  }

}
