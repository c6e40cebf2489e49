package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.platform.Names;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClEmitter {

    /** Which evaluation context an expression is being emitted in. */
    enum Mode { FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT, XZBLOCK }

    public static final class Unsupported extends RuntimeException {
        public Unsupported(String m) {
            super(m);
        }
    }

    public float[] of = new float[4];
    /** Blended noise goes through the shared bn() table path instead of a per-spec function. */
    public boolean tables = true;
    /** Allows the beardifier in corner mode. */
    public boolean perChunkCorners = false;
    /** interpolated marker → column root slot. */
    final Map<Node.Marker, Integer> lerpIndex = new IdentityHashMap<>();
    /** flat_cache marker → slot in the flat buffer. */
    final Map<Node.Marker, Integer> flatIndex = new IdentityHashMap<>();

    private final CoordDeps deps = new CoordDeps(true);
    /** Spline coordinate node → index into c->cv. */
    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();
    /** Blended-noise specs referenced by the emitted code. */
    private final BitSet usedBlended = new BitSet();

    private final StringBuilder helperProtos = new StringBuilder();
    private final StringBuilder helpers = new StringBuilder();
    /** Next memo slot per emission mode. */
    private final Map<Mode, Integer> memoCounts = new EnumMap<>(Mode.class);
    /** One flag per memo slot. */
    private final List<Boolean> apointXz = new ArrayList<>();

    /** How cache_2d over a y-dependent function is handled in single-point mode. */
    public enum C2d { WALK, FLOODED }
    public C2d c2dKind;
    private String c2dFields = "", c2dPaths = "";
    private final CoordDeps pointDeps = new CoordDeps(false);

    private final class Fn {
        final Mode mode;
        final Map<Object, Integer> walkMemo = new HashMap<>();
        int tmp;

        Fn(Mode mode) {
            this.mode = mode;
        }

        private String marker(Node.Marker m, StringBuilder sb) {
            return switch (m.type()) {
                case FLAT_CACHE -> {
                    if (mode == Mode.FLAT) yield ev(m.child(), sb);
                    Integer fi = flatIndex.get(m);
                    if (fi == null) throw new Unsupported("flat cache not collected");
                    // The index is flat slot times the per-slot stride plus the quart cell
                    // relative to the flat origin; a block at bx = 37 falls in quart 9, so with
                    // qx0 = 8 the x part is 1 * nqz.
                    String read = "c->flat[" + fi + " * c->fstride"
                        + " + ((c->bx >> 2) - c->qx0) * c->nqz + ((c->bz >> 2) - c->qz0)]";
                    if (mode != Mode.APOINT) yield tmp(sb, read);
                    // single-point mode: read the flat buffer only inside the 5x5 quart
                    // window it covers; elsewhere evaluate the child
                    String out = t();
                    sb.append("  R ").append(out).append(";\n");
                    // The unsigned cast turns a negative offset into a large value, so one compare
                    // against 5u checks both bounds; offsets 0..4 read the buffer.
                    sb.append("  if ((unsigned) ((c->bx >> 2) - c->cqx0) < 5u"
                        + " && (unsigned) ((c->bz >> 2) - c->cqz0) < 5u) ")
                        .append(out).append(" = ").append(read).append("; else {\n");
                    // Outside the window the child is evaluated through a shared call rather than
                    // inline, inside the else branch, so its cost is paid only on a miss.
                    String v = tmp(sb, sharedCall(m.child()));
                    sb.append("  ").append(out).append(" = ").append(v)
                        .append(";\n  }\n");
                    yield out;
                }
                case INTERPOLATED -> {
                    if (mode == Mode.FLAT || mode == Mode.APOINT) yield ev(m.child(), sb);
                    if (mode != Mode.BLOCK && mode != Mode.VEIN && mode != Mode.XZBLOCK)
                        throw new Unsupported("interpolated inside an interpolated root");
                    Integer root = lerpIndex.get(m);
                    if (root == null) throw new Unsupported("interpolated marker without a column root");
                    // Vein mode interpolates with its own lerpvc routine; block and xz-block mode
                    // use lerp3c, both keyed by the marker's column root slot.
                    yield tmp(sb, (mode == Mode.VEIN ? "lerpvc(c, " : "lerp3c(c, ") + root + ")");
                }
                case CACHE_ONCE -> ev(m.child(), sb);
                // cache_2d is transparent in flat mode and over x/z-only or constant children
                case CACHE_2D -> {
                    if (mode == Mode.FLAT) yield ev(m.child(), sb);
                    // Single-point mode judges coordinate dependence with its own CoordDeps
                    // instance, built with a different flag from the one used by the other modes.
                    boolean xzCell = (mode == Mode.APOINT
                            ? pointDeps : deps).of(m.child()).isXzOrConst();
                    if (xzCell) yield ev(m.child(), sb);
                    if (mode == Mode.APOINT && c2dKind == C2d.WALK) {
                        // memoized through a per-mode helper function
                        yield tmp(sb, walkMemo(m));
                    }
                    if (mode == Mode.APOINT && c2dKind == C2d.FLOODED) {
                        // evaluate in place and record the value in c->c2v
                        String v = ev(m.child(), sb);
                        // c->c2h marks that c->c2v holds the value recorded for this point.
                        sb.append("  c->c2h = 1; c->c2v = ").append(v).append(";\n");
                        yield v;
                    }
                    // Only single-point mode with a chosen c2dKind can handle a y-dependent
                    // cache_2d; every other mode stops here with the first y-reading node in the
                    // message.
                    throw new Unsupported("cache_2d over a y-dependent function (order-sensitive): "
                        + deps.firstReadingY(m.child()) + ", reached from " + c2dFields + c2dPaths);
                }
                default -> {
                    // CACHE_ALL_IN_CELL: only transparent in flat and single-point mode
                    if (mode == Mode.FLAT || mode == Mode.APOINT) yield ev(m.child(), sb);
                    throw new Unsupported("cache_all_in_cell");
                }
            };
        }

        /** Emits the marker's child once as a helper function that caches its value
         *  in a per-mode slot of c->mv / c->mk, and returns a call to it. */
        private String walkMemo(Node.Marker m) {
            // Markers wrapping the same vanilla function share one memo slot, so two marker
            // objects for one source function are evaluated once per point.
            Object key = m.vanilla() != null ? m.vanilla() : m;
            Integer slot = walkMemo.get(key);
            if (slot == null) {
                // Slots are numbered per mode, so each mode's slots start at 0 and are offset by
                // the generated MB_<mode> base when indexing c->mv and c->mk.
                slot = memoCounts.getOrDefault(mode, 0);
                walkMemo.put(key, slot);
                memoCounts.merge(mode, 1, Integer::sum);
                // apointXz holds one entry per memo slot across all modes, so its size always
                // equals the total of memoCounts.
                apointXz.add(true);
                String fn = "sW_" + slot;
                helperProtos.append("R ").append(fn).append("(Ctx* c);\n");
                StringBuilder b = new StringBuilder();
                // The temp counter is restored because the helper body is emitted into its own
                // function, so its temporaries must not advance numbering in the caller's
                // function.
                int saved = tmp;
                String v = ev(m.child(), b);
                tmp = saved;
                String sl = "MB_" + mode.name() + " + " + slot;
                helpers.append("NI R ").append(fn).append("(Ctx* c) {\n")
                    .append("  if (c->mk[").append(sl).append("]) return c->mv[").append(sl).append("];\n");
                helpers.append(b);
                helpers.append("  c->mv[").append(sl).append("] = ").append(v)
                    .append("; c->mk[").append(sl).append("] = 1; return c->mv[").append(sl)
                    .append("];\n}\n");
            }
            return "sW_" + slot + "(c)";
        }

        private String compute(Node n, StringBuilder sb) {
            return switch (n) {
                case Node.Const c -> lit(c.value());
                case Node.Ap2 a -> ap2(a, sb);
                case Node.MulOrAdd m -> tmp(sb, ev(m.input(), sb) + (m.mul() ? " * " : " + ")
                    + lit(m.argument()));
                case Node.Mapped m -> {
                    String v = ev(m.input(), sb);
                    yield tmp(sb, switch (m.type()) {
                        case ABS -> "fabs(" + v + ")";
                        case SQUARE -> v + " * " + v;
                        case CUBE -> v + " * " + v + " * " + v;
                        // HALF_NEGATIVE keeps positive values and halves the rest: 2 stays 2, -2
                        // becomes -1; QUARTER_NEGATIVE turns -2 into -0.5.
                        case HALF_NEGATIVE -> v + " > 0 ? " + v + " : " + v + " * " + lit(0.5);
                        case QUARTER_NEGATIVE ->
                            v + " > 0 ? " + v + " : " + v + " * " + lit(0.25);
                        case INVERT -> lit(1.0) + " / " + v;
                        case SQUEEZE -> "jsqueeze(" + v + ")";
                    });
                }
                case Node.Clamp c -> tmp(sb, "jclamp(" + ev(c.input(), sb) + ", "
                    + lit(c.lo()) + ", " + lit(c.hi()) + ")");
                case Node.RangeChoice r -> {
                    String in = ev(r.input(), sb);
                    String out = t();
                    sb.append("  R ").append(out).append(";\n");
                    // The bounds are half-open: the input takes the in-range branch when min <=
                    // input < max, so input equal to max goes out of range.
                    sb.append("  if (").append(in).append(" >= ").append(lit(r.minInclusive()))
                        .append(" && ").append(in).append(" < ").append(lit(r.maxExclusive()))
                        .append(") {\n");
                    // Each branch is emitted inside its own C block, so only the chosen branch is
                    // evaluated at run time.
                    String a = ev(r.inRange(), sb);
                    sb.append("  ").append(out).append(" = ").append(a).append(";\n  } else {\n");
                    String b = ev(r.outRange(), sb);
                    sb.append("  ").append(out).append(" = ").append(b).append(";\n  }\n");
                    yield out;
                }
                case Node.YGradient y -> tmp(sb, "(R) jclampedMap((double) c->by, "
                    + dlit(y.fromY()) + ", " + dlit(y.toY()) + ", "
                    + dlit(y.fromValue()) + ", " + dlit(y.toValue()) + ")");
                case Node.Noise no -> tmp(sb, noise(no.spec(), "(double) c->bx * " + dlit(no.xzScale()),
                    "(double) c->by * " + dlit(no.yScale()),
                    "(double) c->bz * " + dlit(no.xzScale())));
                case Node.ShiftedNoise s -> {
                    String sx = ev(s.shiftX(), sb), sy = ev(s.shiftY(), sb), sz = ev(s.shiftZ(), sb);
                    yield tmp(sb, noise(s.spec(),
                        "(double) c->bx * " + dlit(s.xzScale()) + " + (double) " + sx,
                        "(double) c->by * " + dlit(s.yScale()) + " + (double) " + sy,
                        "(double) c->bz * " + dlit(s.xzScale()) + " + (double) " + sz));
                }
                // Shift noises sample at quarter scale and multiply by 4; ShiftB feeds z as the
                // first coordinate and x as the second, with the third coordinate 0.
                case Node.ShiftA s -> tmp(sb, noise(s.spec(), "(double) c->bx * 0.25",
                    "0.0", "(double) c->bz * 0.25") + " * " + lit(4.0));
                case Node.ShiftB s -> tmp(sb, noise(s.spec(), "(double) c->bz * 0.25",
                    "(double) c->bx * 0.25", "0.0") + " * " + lit(4.0));
                case Node.Shift s -> tmp(sb, noise(s.spec(), "(double) c->bx * 0.25",
                    "(double) c->by * 0.25", "(double) c->bz * 0.25") + " * " + lit(4.0));
                case Node.Weird w -> {
                    String in = ev(w.input(), sb);
                    String r = t();
                    sb.append("  double ").append(r).append(" = ")
                        .append(w.type1() ? "rarity3D" : "rarity2D")
                        .append("((double) ").append(in).append(");\n");
                    // A negative spec means no noise, so the result is the rarity value times
                    // zero.
                    yield w.spec() < 0 ? tmp(sb, "(R) " + r + " * " + lit(0.0))
                        : tmp(sb, "(R) " + r + " * fabs(" + noise(w.spec(),
                            "(double) c->bx / " + r, "(double) c->by / " + r,
                            "(double) c->bz / " + r) + ")");
                }
                case Node.Spline s -> spline(s, sb);
                case Node.Blended b -> {
                    usedBlended.set(b.spec());
                    yield tmp(sb, (tables ? "bn(c, " + b.spec() + ", " : "bn_" + b.spec() + "(c, ")
                        + "c->bx, c->by, c->bz)");
                }
                case Node.BlendDensity b -> ev(b.input(), sb);
                // Blending is treated as absent: alpha is always 1, offset always 0, and blend
                // density passes its input through.
                case Node.BlendAlpha a -> lit(1.0);
                case Node.BlendOffset o -> lit(0.0);
                case Node.Beardifier b -> {
                    // The beardifier is allowed only in the block-level modes, and in corner mode
                    // only when perChunkCorners is set.
                    if (mode != Mode.BLOCK && mode != Mode.XZBLOCK
                            && (mode != Mode.CORNER || !perChunkCorners))
                        throw new Unsupported("beardifier outside the block tree");
                    yield tmp(sb, "(R) beard(c)");
                }
                case Node.EndIslands e -> throw new Unsupported(
                    "end islands (the End generates fast on the CPU; a GPU port"
                        + " differed near the islands' bottom)");
                case Node.Marker m -> marker(m, sb);
                case Node.Unsupported u -> throw new Unsupported(
                    "uncompiled density function " + Names.mojangName(u.vanilla().getClass())
                        + ": " + u.reason());
                case Node.Select s -> {
                    String cond = cond(s.cond(), sb);
                    String out = t();
                    sb.append("  R ").append(out).append(";\n  if (").append(cond).append(") {\n");
                    String a = ev(s.whenJump(), sb);
                    sb.append("  ").append(out).append(" = ").append(a).append(";\n  } else {\n");
                    String b = ev(s.whenFall(), sb);
                    sb.append("  ").append(out).append(" = ").append(b).append(";\n  }\n");
                    yield out;
                }
                case Node.StaticCall c -> staticCall(c, sb);
                case Node.NoiseAt na -> {
                    String x = ev(na.x(), sb), y = ev(na.y(), sb), z = ev(na.z(), sb);
                    yield tmp(sb, noise(na.spec(), "(double) " + x, "(double) " + y, "(double) " + z));
                }
                case Node.IntToDouble i ->
                    tmp(sb, "(R) (double) (" + evInt(i.value(), sb) + ")");
                case Node.RoundFloat r -> tmp(sb, "(R) (float) " + ev(r.value(), sb));
            };
        }

        private String ap2(Node.Ap2 a, StringBuilder sb) {
            // a constant operand of + or * is emitted inline as a literal
            if ((a.type() == Node.Ap2Type.ADD || a.type() == Node.Ap2Type.MUL)) {
                // If both operands are constant, the first one is inlined as the literal and the
                // second is evaluated.
                Node.Const k = a.a() instanceof Node.Const c1 ? c1
                    : a.b() instanceof Node.Const c2 ? c2 : null;
                if (k != null) {
                    Node other = a.a() == k ? a.b() : a.a();
                    String v = ev(other, sb);
                    return tmp(sb, v + (a.type() == Node.Ap2Type.MUL ? " * " : " + ")
                        + lit(k.value()));
                }
            }
            // The first operand is always evaluated; for MUL, MIN and MAX the second is evaluated
            // only in the else branch, so it is skipped when the first decides the result.
            String d0 = ev(a.a(), sb);
            if (a.type() == Node.Ap2Type.ADD)
                return tmp(sb, d0 + " + " + ev(a.b(), sb));
            String out = t();
            sb.append("  R ").append(out).append(";\n");
            switch (a.type()) {
                // MUL skips the second operand when the first is exactly zero and yields 0.
                case MUL -> sb.append("  if (").append(d0).append(" == 0) ").append(out)
                    .append(" = ").append(lit(0.0)).append("; else {\n");
                // MIN keeps the first operand without evaluating the second when it is already
                // below the second's lower bound; MAX does the same above the second's upper
                // bound.
                case MIN -> sb.append("  if (").append(d0).append(" < ").append(lit(a.b().min()))
                    .append(") ").append(out).append(" = ").append(d0).append("; else {\n");
                case MAX -> sb.append("  if (").append(d0).append(" > ").append(lit(a.b().max()))
                    .append(") ").append(out).append(" = ").append(d0).append("; else {\n");
                // Only ADD, MUL, MIN and MAX reach this switch, since ADD returned above.
                default -> throw new IllegalStateException();
            }
            String b = ev(a.b(), sb);
            String op = switch (a.type()) {
                case MUL -> d0 + " * " + b;
                case MIN -> "jmin(" + d0 + ", " + b + ")";
                default -> "jmax(" + d0 + ", " + b + ")";
            };
            sb.append("  ").append(out).append(" = ").append(op).append(";\n  }\n");
            return out;
        }

        /** Writes the spline's coordinates into c->cv and calls its generated function. */
        private String spline(Node.Spline s, StringBuilder sb) {
            // A constant spline becomes a literal, so nothing is written to c->cv and no spline
            // function is registered.
            if (s.spline() instanceof Node.SplineConst k) return lit(k.value());
            // A LinkedHashMap keeps coordinates in first-seen order, so the c->cv writes come out
            // in a stable order.
            Map<Node, Boolean> coords = new LinkedHashMap<>();
            splineCoords(s.spline(), coords);
            for (Node c : coords.keySet()) {
                // Coordinate indices are global to the emitter: the same coordinate node always
                // gets the same c->cv index across all splines and functions.
                Integer idx = coordIndex.computeIfAbsent(c, key -> coordIndex.size());
                String v = ev(c, sb);
                // Coordinates are stored narrowed to float.
                sb.append("  c->cv[").append(idx).append("] = (float) ").append(v).append(";\n");
            }
            int id = registerSpline((Node.SplineMulti) s.spline());
            return tmp(sb, "(R) " + splineFn("spl_", id) + "(c, " + id + ")");
        }

        /** Emits a three-way compare (integer, or double with the DCMPL/DCMPG NaN result)
         *  and tests its sign. */
        private String cond(Node.Cond c, StringBuilder sb) {
            String cmp;
            if (c.kind() == Node.CmpKind.ICMP) {
                String a = evInt(c.intA(), sb), b = evInt(c.intB(), sb);
                // Operands are parenthesized, and each is repeated in the expression, so they must
                // be plain values without side effects.
                cmp = "((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b + ") ? 0 : 1))";
            } else {
                String a = ev(c.a(), sb), b = ev(c.b(), sb);
                // DCMPL yields -1 on NaN and DCMPG yields 1, so a NaN operand makes LT true after
                // DCMPL and GT true after DCMPG.
                String nan = c.kind() == Node.CmpKind.DCMPL ? "-1" : "1";
                cmp = "((isnan(" + a + ") || isnan(" + b + ")) ? " + nan
                    + " : ((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b
                    + ") ? 0 : 1)))";
            }
            String r = t();
            sb.append("  int ").append(r).append(" = ").append(cmp).append(";\n");
            String op = switch (c.op()) {
                case EQ -> " == 0";
                case NE -> " != 0";
                case LT -> " < 0";
                case GE -> " >= 0";
                case GT -> " > 0";
                case LE -> " <= 0";
            };
            return r + op;
        }

        /** Extern calls go to their C functions; $op arithmetic and a fixed set of
         *  Math/Mth functions map to C; any other static call is unsupported. */
        private String staticCall(Node.StaticCall c, StringBuilder sb) {
            String extern = extern(c);
            if (extern != null) {
                // Extern calls use only arguments 1 to 3 as coordinates; argument 0 is taken
                // through externTables.
                return tmp(sb, "(R) (double) " + extern + "("
                    + externTables(c) + ", (double) "
                    + ev((Node) c.args().get(1), sb) + ", (double) "
                    + ev((Node) c.args().get(2), sb) + ", (double) "
                    + ev((Node) c.args().get(3), sb) + ")");
            }
            List<String> a = new ArrayList<>();
            for (Object arg : c.args())
                a.add(arg instanceof Node n ? ev(n, sb) : "(" + evInt((INode) arg, sb) + ")");
            if (c.owner().equals("$op")) {
                String op = switch (c.name()) {
                    case "dadd" -> " + "; case "dsub" -> " - ";
                    case "dmul" -> " * "; case "ddiv" -> " / "; default -> null;
                };
                // Any $op name other than dadd, dsub, dmul or ddiv is emitted as fmod of the first
                // two arguments.
                return tmp(sb, op != null ? a.get(0) + op + a.get(1)
                    : "fmod(" + a.get(0) + ", " + a.get(1) + ")");
            }
            String ckey = staticKey(c.owner(), c.name(), c.desc());
            String expr = switch (ckey) {
                case "java/lang/Math.abs(D)D" -> "fabs(" + a.get(0) + ")";
                case "java/lang/Math.min(DD)D" -> "jmin(" + a.get(0) + ", " + a.get(1) + ")";
                case "java/lang/Math.max(DD)D" -> "jmax(" + a.get(0) + ", " + a.get(1) + ")";
                case "java/lang/Math.floor(D)D" -> "floor(" + a.get(0) + ")";
                case "java/lang/Math.ceil(D)D" -> "ceil(" + a.get(0) + ")";
                case "java/lang/Math.sqrt(D)D" -> "sqrt(" + a.get(0) + ")";
                case "net/minecraft/util/Mth.clamp(DDD)D" -> "jclamp(" + String.join(", ", a) + ")";
                case "net/minecraft/util/Mth.clampedMap(DDDDD)D" ->
                    "jclampedMap(" + String.join(", ", a) + ")";
                // Static calls outside this list are rejected, because their GPU results might not
                // match bit for bit.
                default -> throw new Unsupported("static call " + ckey + " (not bit-exact on the GPU)");
            };
            return tmp(sb, expr);
        }

    }

}
