package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClEmitter {

	enum Mode {
		FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT, XZBLOCK
	}

	/**
	 * A shape the OpenCL kernel cannot represent; raised instead of emitting
	 * code that would drop the shape.
	 */
	public static final class Unsupported extends RuntimeException {
		public Unsupported(String message) {
			super(message);
		}
	}

	public boolean perChunkCorners;
	public final List<Node> roots = new ArrayList<>();
	final Node cellRoot;
	final Map<Node, Integer> hoistIndex = new IdentityHashMap<>();
	final Map<Node, Integer> blockHoistIndex = new IdentityHashMap<>();
	private final BitSet usedBlended = new BitSet();

	/** How the kernel reproduces the router's 2D fields. */
	public enum C2d {
		WALK, FLOODED
	}

	private enum CMode {
		CORNER, BLOCK, VEIN
	}

	private final Map<CMode, Integer> cmemoCounts = new EnumMap<>(CMode.class);
	private final StringBuilder chelperProtos = new StringBuilder();
	private final StringBuilder chelpers = new StringBuilder();

	private static Mode baseMode(CMode m) {
		return switch (m) {
			case CORNER -> Mode.CORNER;
			case BLOCK -> Mode.BLOCK;
			case VEIN -> Mode.VEIN;
		};
	}

	/** @see C2d */
	public C2d c2dKind;

	// ------------------------------------------------------------------
	// Certified single-precision kernel
	// ------------------------------------------------------------------
	// Every emitted value is paired with a C expression bounding its
	// absolute error; the bound terms are emitted as float literals rounded up.

	/** Renders a non-negative, finite error bound as a float literal rounded up. */
	static String up(double v) {
		// The negated comparison also rejects NaN, which would fail every comparison and otherwise
		// slip through.
		if (!(v >= 0.0) || Double.isInfinite(v))
			throw new Unsupported("unbounded certified error term " + v);
		// Zero stays exact; any positive bound is rounded up so that the float literal never
		// understates the double bound.
		return v == 0.0 ? "0.0f" : flit(ceilF(v));
	}

	/** A float literal for the constant, with the error of rounding it to float. */
	private static V constant(double c) {
		float f = (float) c;
		if (Double.isNaN(c) || Double.isInfinite(c))
			throw new Unsupported("non-finite constant " + c);
		// The bound is the gap between the double constant and its float cast, e.g. 0.1 becomes
		// 0.1f with a bound of about 1.5e-9.
		return new V(flit(f), up(Math.abs(c - f)));
	}

	/**
	 * Emits the certified corner, block and vein functions with their
	 * prototypes.
	 */
	private void certifiedFunctions(StringBuilder out, StringBuilder protos) {
		// The block functions cover the cell root and the barrier router, and the vein functions
		// cover the three vein routers, in the same order as the names passed below.
		List<Node> blockRoots = List.of(cellRoot, routerRoot("barrier"));
		List<Node> veinRoots = List.of(routerRoot("vein_toggle"), routerRoot("vein_ridged"),
				routerRoot("vein_gap"));
		certifiedRoots(CMode.CORNER, "cr32_", roots, null, out, protos);
		certifiedRoots(CMode.BLOCK, "bk32_", blockRoots, new String[]{"final", "barrier"}, out, protos);
		certifiedRoots(CMode.VEIN, "vn32_", veinRoots, new String[]{"toggle", "ridged", "gap"}, out, protos);
	}

	private void certifiedRoots(CMode mode, String prefix, List<Node> group, String[] names,
			StringBuilder out, StringBuilder protos) {
		CFn fn = new CFn(mode, group);
		for (int i = 0; i < group.size(); i++) {
			String name = prefix + (names == null ? Integer.toString(i) : names[i]);
			// Temp numbering restarts for each root function, since every root is emitted as its
			// own C function with its own locals.
			fn.tmp = 0;
			StringBuilder body = new StringBuilder();
			V v = fn.ev(group.get(i), body);
			protos.append("float ").append(name).append("(Ctx* c, float* e);\n");
			out.append("NI float ").append(name).append("(Ctx* c, float* e) {\n")
					.append(body).append("  *e = ").append(v.e()).append(";\n")
					.append("  return ").append(v.v()).append(";\n}\n");
		}
	}

	/** Smallest float not below {@code v}. */
	static float ceilF(double v) {
		float f = (float) v;
		// A float cast rounds to nearest, which can land below v; stepping up once gives the
		// smallest float not below v.
		return f < v ? Math.nextUp(f) : f;
	}

	/** Largest float not above {@code v}. */
	static float floorF(double v) {
		float f = (float) v;
		// Mirror of ceilF: one step down when rounding to nearest overshot v.
		return f > v ? Math.nextDown(f) : f;
	}

	/** A float value expression and its error-bound expression. */
	private record V(String v, String e) {
	}

	private final class CFn {
		final CMode mode;
		final Mode base;
		final Set<Node> shared;
		final Map<Node, Integer> memo = new IdentityHashMap<>();
		int tmp;

		CFn(CMode mode, List<Node> fnRoots) {
			this.mode = mode;
			this.base = ClEmitter.baseMode(mode);
			this.shared = ClEmitter.this.shared(base, fnRoots);
		}

		private V tmp(StringBuilder sb, String v, String e) {
			String n = "t" + tmp, en = "e" + tmp;
			tmp++;
			sb.append("  float ").append(n).append(" = ").append(v).append(";\n");
			sb.append("  float ").append(en).append(" = ").append(e).append(";\n");
			return new V(n, en);
		}

		private V decl(StringBuilder sb) {
			String n = "t" + tmp, en = "e" + tmp;
			tmp++;
			sb.append("  float ").append(n).append(", ").append(en).append(";\n");
			return new V(n, en);
		}

		V ev(Node n, StringBuilder sb) {
			if (n instanceof Node.Const c)
				return constant(c.value());
			// Corner and block functions read precomputed values as doubles; the rounding to float
			// becomes the only error, instead of recomputing the subtree.
			if (mode == CMode.CORNER) {
				Integer h = hoistIndex.get(n);
				if (h != null)
					return readRounded(sb, "c->hz[c->hbase + " + h + "]");
			}
			if (mode == CMode.BLOCK) {
				Integer bh = blockHoistIndex.get(n);
				if (bh != null)
					return readRounded(sb, "c->bh[c->bhbase + " + bh + "]");
			}
			// Hoisted lookups come before the shared check, so a node that is both hoisted and
			// shared is read from the hoist table and gets no helper.
			if (shared.contains(n))
				return sharedCall(n, sb);
			return compute(n, sb);
		}

		/** Rounds a double expression to float, with the rounding error as its bound. */
		private V readRounded(StringBuilder sb, String doubleExpr) {
			String n = "t" + tmp, en = "e" + tmp, d = "d" + tmp;
			tmp++;
			sb.append("  double ").append(d).append(" = ").append(doubleExpr).append(";\n");
			sb.append("  float ").append(n).append(" = (float) ").append(d).append(";\n");
			sb.append("  float ").append(en).append(" = rerr(").append(d).append(", ").append(n)
					.append(");\n");
			return new V(n, en);
		}

		/**
		 * Calls a helper emitted once per shared node, which caches its value and
		 * error in the context slots.
		 */
		private V sharedCall(Node n, StringBuilder sb) {
			Integer id = memo.get(n);
			// The new id equals memo.size() before insertion, so ids per mode are dense from zero
			// and each maps to a distinct MF_<mode> + id slot in the context cache.
			String name = "sc" + mode.name().charAt(0) + "_" + (id == null ? memo.size() : id);
			if (id == null) {
				id = memo.size();
				memo.put(n, id);
				// Counts helpers per mode, one per distinct shared node, which bounds how many
				// cache slots each mode needs.
				cmemoCounts.merge(mode, 1, Integer::sum);
				chelperProtos.append("float ").append(name).append("(Ctx* c, float* e);\n");
				StringBuilder b = new StringBuilder();
				// The helper body is built in its own buffer with a fresh temp range; restoring
				// tmp afterwards keeps the caller's temp numbering unaffected by how many temps
				// the helper used.
				int saved = tmp;
				V v = compute(n, b);
				tmp = saved;
				String slot = "MF_" + mode.name() + " + " + id;
				// The cached value and error are returned whenever the slot's flag is set, so each
				// shared node is computed at most once per context, however many roots reach it.
				chelpers.append("NI float ").append(name).append("(Ctx* c, float* e) {\n")
						.append("  if (c->fk[").append(slot).append("]) { *e = c->fe[").append(slot)
						.append("]; return c->fv[").append(slot).append("]; }\n");
				chelpers.append(b);
				chelpers.append("  c->fv[").append(slot).append("] = ").append(v.v())
						.append("; c->fe[").append(slot).append("] = ").append(v.e())
						.append("; c->fk[").append(slot).append("] = 1; *e = ").append(v.e())
						.append("; return ").append(v.v()).append(";\n}\n");
			}
			String r = "t" + tmp, er = "e" + tmp;
			tmp++;
			sb.append("  float ").append(er).append(";\n");
			sb.append("  float ").append(r).append(" = ").append(name).append("(c, &").append(er)
					.append(");\n");
			return new V(r, er);
		}

		private V compute(Node n, StringBuilder sb) {
			return switch (n) {
				case Node.Const c -> constant(c.value());
				case Node.Ap2 a -> ap2(a, sb);
				case Node.MulOrAdd m -> mulOrAdd(ev(m.input(), sb), m.mul(), m.argument(), sb);
				case Node.Mapped m -> mapped(m, sb);
				case Node.Clamp c -> {
					V a = ev(c.input(), sb);
					float lo = (float) c.lo(), hi = (float) c.hi();
					String eb = up(Math.max(Math.abs(c.lo() - lo), Math.abs(c.hi() - hi)));
					// The error bound takes the clamp constants' own float rounding into account;
					// when the input sits farther past either limit than its error, the clamped
					// result is the constant, so only that constant's error applies; otherwise the
					// input's error is kept, raised to at least the constant's.
					yield tmp(sb, "(" + a.v() + " < " + flit(lo) + " ? " + flit(lo)
							+ " : jminf(" + a.v() + ", " + flit(hi) + "))",
							"((" + a.v() + " - " + flit(hi) + " > SAFE(" + a.e() + ") || "
									+ flit(lo) + " - " + a.v() + " > SAFE(" + a.e() + ")) ? " + eb
									+ " : fmax(" + a.e() + ", " + eb + "))");
				}
				case Node.RangeChoice r -> rangeChoice(r, sb);
				case Node.YGradient y ->
					readRounded(sb, "jclampedMap((double) c->by, " + dlit(y.fromY()) + ", " + dlit(y.toY())
							+ ", " + dlit(y.fromValue()) + ", " + dlit(y.toValue()) + ")");
				case Node.Noise no -> noise32(no.spec(), ffCoord("c->bx", no.xzScale()),
						ffCoord("c->by", no.yScale()), ffCoord("c->bz", no.xzScale()),
						"0.0f", "0.0f", "0.0f", sb);
				case Node.ShiftedNoise s -> {
					V sx = ev(s.shiftX(), sb), sy = ev(s.shiftY(), sb), sz = ev(s.shiftZ(), sb);
					// The shift is added in float-float form to the scaled block coordinate, and
					// the shift's error is passed on to the noise bound.
					String x = "ff_add(" + ffCoord("c->bx", s.xzScale()) + ", (ff) (" + sx.v() + ", 0.0f))";
					String y = "ff_add(" + ffCoord("c->by", s.yScale()) + ", (ff) (" + sy.v() + ", 0.0f))";
					String z = "ff_add(" + ffCoord("c->bz", s.xzScale()) + ", (ff) (" + sz.v() + ", 0.0f))";
					yield noise32(s.spec(), x, y, z, sx.e(), sy.e(), sz.e(), sb);
				}
				// ShiftA samples x and z at a quarter scale with y fixed at zero, while ShiftB
				// swaps the axes, passing z as the first coordinate and x as the second.
				case Node.ShiftA s -> scale4(noise32(s.spec(), ffCoord("c->bx", 0.25),
						"((ff) (0.0f, 0.0f))", ffCoord("c->bz", 0.25), "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.ShiftB s -> scale4(noise32(s.spec(), ffCoord("c->bz", 0.25),
						ffCoord("c->bx", 0.25), "((ff) (0.0f, 0.0f))", "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.Shift s -> scale4(noise32(s.spec(), ffCoord("c->bx", 0.25),
						ffCoord("c->by", 0.25), ffCoord("c->bz", 0.25), "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.Weird w -> weird(w, sb);
				case Node.Spline s -> spline32(s, sb);
				case Node.Blended b -> {
					usedBlended.set(b.spec());
					String valueName = "t" + tmp;
					String errName = "e" + tmp;
					tmp++;
					sb.append("  float ").append(errName).append(";\n  float ").append(valueName)
							.append(" = bn32(c, ").append(b.spec()).append(", c->bx, c->by, c->bz, &")
							.append(errName).append(");\n");
					yield new V(valueName, errName);
				}
				case Node.BlendDensity b -> ev(b.input(), sb);
				// The blend alpha and offset are emitted as fixed exact values, 1 and 0, with zero
				// error.
				case Node.BlendAlpha a -> new V("1.0f", "0.0f");
				case Node.BlendOffset o -> new V("0.0f", "0.0f");
				case Node.Beardifier b -> {
					// The beardifier is reached only from block functions, or from corner
					// functions when corners are computed per chunk.
					if (mode != CMode.BLOCK && !(mode == CMode.CORNER && perChunkCorners))
						throw new Unsupported("beardifier outside the block tree");
					yield readRounded(sb, "(double) beard(c)");
				}
				case Node.Marker m -> marker(m, sb);
				case Node.StaticCall c -> staticCall32(c, sb);
				case Node.Select s -> {
					// The branch condition is evaluated in float, and the output carries the error
					// of whichever branch runs; the bound does not cover a flipped condition.
					String cond = cond32(s.cond(), sb);
					V out = decl(sb);
					sb.append("  if (").append(cond).append(") {\n");
					V a = ev(s.whenJump(), sb);
					sb.append("  ").append(out.v()).append(" = ").append(a.v()).append("; ")
							.append(out.e()).append(" = ").append(a.e()).append(";\n  } else {\n");
					V b = ev(s.whenFall(), sb);
					sb.append("  ").append(out.v()).append(" = ").append(b.v()).append("; ")
							.append(out.e()).append(" = ").append(b.e()).append(";\n  }\n");
					yield out;
				}
				case Node.IntToDouble i -> {
					String iv = evInt32(i.value(), sb);
					String name = "t" + tmp;
					V v = tmp(sb, "(float) (" + iv + ")", "0.0f");
					// ints at or beyond 2^24 are not exact in float
					sb.append("  if (fabs(").append(name).append(") >= 0x1p24f) ")
							.append(v.e()).append(" = RND(").append(name).append(");\n");
					yield v;
				}
				case Node.RoundFloat r -> {
					V a = ev(r.value(), sb);
					// A positive input error gains one rounding step of the value; an exact input
					// stays exact.
					yield tmp(sb, a.v(), "(" + a.e() + " > 0.0f ? " + a.e() + " + RND("
							+ a.v() + ") : 0.0f)");
				}
				case Node.NoiseAt na -> {
					String[] x = ffCoordinate(na.x(), sb), y = ffCoordinate(na.y(), sb),
							z = ffCoordinate(na.z(), sb);
					yield noise32(na.spec(), x[0], y[0], z[0], x[1], y[1], z[1], sb);
				}
				default -> throw new Unsupported(
						"certified fp32 does not cover " + n.getClass().getSimpleName());
			};
		}
	}

	/** Renders integer expression nodes as C expressions. */
	private final class Fn {
		private String evInt(INode n, StringBuilder sb) {
			return switch (n) {
				case INode.IntConst c -> Integer.toString(c.value());
				case INode.IntCoord c -> c.axis() == 0 ? "c->bx" : c.axis() == 1 ? "c->by" : "c->bz";
				case INode.IntBin b -> {
					String x = evInt(b.a(), sb), y = evInt(b.b(), sb);
					yield switch(b.op()) {
						case ADD -> "(" + x + " + " + y + ")";
						case SUB -> "(" + x + " - " + y + ")";
						case MUL -> "(" + x + " * " + y + ")";
						case DIV -> "(" + x + " / " + y + ")";
						case REM -> "(" + x + " % " + y + ")";
						// Shift counts are masked to their low five bits to match Java int shift
						// semantics.
						case SHL -> "(" + x + " << (" + y + " & 31))";
						case SHR -> "(" + x + " >> (" + y + " & 31))";
						// The unsigned cast gives a logical right shift, matching Java's >>>.
						case USHR -> "(int) ((uint) " + x + " >> (" + y + " & 31))";
						case AND -> "(" + x + " & " + y + ")";
						case OR -> "(" + x + " | " + y + ")";
						case XOR -> "(" + x + " ^ " + y + ")";
					};
				}
				case INode.IntNeg g -> "(-" + evInt(g.a(), sb) + ")";
				// A saturating, truncating conversion gives the same result as Java's
				// double-to-int cast on overflow, and also maps NaN to 0.
				case INode.DoubleToInt d -> "convert_int_sat_rtz((double) " + ev(d.value(), sb) + ")";
				case INode.IntStaticCall c -> {
					String key = staticKey(c.owner(), c.name(), c.desc());
					// Mth.floor is the only int static call this emitter renders; any other raises
					// Unsupported.
					if (key.equals("net/minecraft/util/Mth.floor(D)I"))
						yield "jfloor((double) " + ev(c.args().get(0), sb) + ")";
					throw new Unsupported("int static call " + key);
				}
				case INode.SelectInt s -> "((" + cond(s.cond(), sb) + ") ? (" + evInt(s.whenJump(), sb)
						+ ") : (" + evInt(s.whenFall(), sb) + "))";
			};
		}
	}

}
