package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayList;
import java.util.List;

public final class ClEmitter {

    public static final class Unsupported extends RuntimeException {
        public Unsupported(String message) { super(message); }
    }

    private record V(String v, String e) { }

    private final class CFn {
        final Mode base;

        int tmp;

        /**
         * Reads the first argument as something other than a coordinate: only arguments 1 to 3
         * become the x, y and z doubles passed to the extern, together with the call's tables.
         */
        private V staticCall32(final Node.StaticCall c, final StringBuilder sb) {
            final String extern = extern(c);
            if (extern != null) {
                final String[] xyz = new String[3];
                final StringBuilder doubt = new StringBuilder();
                for (int a = 0; a < 3; a++) {
                    final Node arg = (Node) c.args().get(a + 1);
                    // A value already exact as a double adds no uncertainty. Only evaluated fp32
                    // arguments with a nonzero error bound can set the flag.
                    String d = exactDouble(arg);
                    if (d == null) {
                        final V v = this.ev(arg, sb);
                        d = "(double) " + v.v();
                        doubt.append(doubt.length() == 0 ? "" : " || ").append(v.e()).append(" != 0.0f");
                    }
                    xyz[a] = d;
                }
                // Any coordinate carrying error marks the sample uncertain, because the extern's
                // result is reported with a zero bound.
                if (doubt.length() > 0) { sb.append("  if (").append(doubt).append(") c->unc |= 256;\n"); }
                return this.tmp(sb, extern + "(" + externTables(c) + ", " + xyz[0] + ", " + xyz[1] + ", " + xyz[2] + ")", "0.0f");
            }
            // An int input with four constant bounds can be computed entirely in double, so this
            // form bypasses the per-argument fp32 error tracking.
            if (!c.owner().equals("$op") && staticKey(c.owner(), c.name(), c.desc())
                    .equals("net/minecraft/util/Mth.clampedMap(DDDDD)D")
                    && c.args().get(0) instanceof final Node.IntToDouble yi
                    && c.args().subList(1, 5).stream().allMatch(o1 -> o1 instanceof Node.Const)) {
                final StringBuilder lits = new StringBuilder();
                for (final Object o : c.args().subList(1, 5)) lits.append(", ").append(dlit(((Node.Const) o).value()));
                return this.readRounded(sb, "jclampedMap((double) (" + this.evInt32(yi.value(), sb) + ")" + lits + ")");
            }
            final List<V> a = new ArrayList<>();
            // Every argument must be a double-valued Node. Int operands have no fp32 error form
            // here, so they are rejected rather than guessed.
            for (final Object o : c.args())
                if (o instanceof final Node n) a.add(this.ev(n, sb)); else throw new Unsupported("certified fp32: static call " + c.name() + " with an int argument");
            final String key = c.owner().equals("$op") ? "$op." + c.name() : staticKey(c.owner(), c.name(), c.desc());
            // The name the next tmp() call will give its result. It is captured before the call
            // increments the counter, so RND(n0) refers to the value just produced.
            final String n0 = "t" + this.tmp;
            switch (key) {
                case "$op.dadd": case "$op.dsub": {
                    final V v = this.tmp(sb, a.get(0).v() + (key.equals("$op.dadd") ? " + " : " - ") + a.get(1).v(), "0.0f");
                    sb.append("  ").append(v.e()).append(" = ").append(a.get(0).e()).append(" + ").append(a.get(1).e()).append(" + RND(").append(n0).append(");\n");
                    return v;
                }
                case "$op.dmul": {
                    final V x = a.get(0), y = a.get(1);
                    final V v = this.tmp(sb, x.v() + " * " + y.v(), "0.0f");
                    // The product bound is |x|*ey + |y|*ex + ex*ey plus rounding. For x=2, ex=0.1,
                    // y=3, ey=0.2 this gives 0.4+0.3+0.02 = 0.72 before rounding.
                    sb.append("  ").append(v.e()).append(" = fabs(").append(x.v()).append(") * ").append(y.e()).append(" + fabs(")
                            .append(y.v()).append(") * ").append(x.e()).append(" + ").append(x.e()).append(" * ").append(y.e())
                            .append(" + RND(").append(n0).append(");\n");
                    return v;
                }
                case "$op.ddiv": {
                    final V x = a.get(0), y = a.get(1);
                    // Flagged unless y's error band clearly excludes zero.
                    sb.append("  if (!(fabs(").append(y.v()).append(") > 2.0f * ").append(y.e()).append(")) c->unc |= 256;\n");
                    final V v = this.tmp(sb, "fdivx(" + x.v() + ", " + y.v() + ")", "0.0f");
                    // The numerator is ex + |x/y|*ey. The denominator is |y| lowered by its error
                    // and clamped to the smallest normal float, so it never divides by zero or a
                    // negative number.
                    sb.append("  ").append(v.e()).append(" = (").append(x.e()).append(" + fabs(").append(n0).append(") * ").append(y.e())
                            .append(") / fmax(fabs(").append(y.v()).append(") - ").append(y.e()).append(", 0x1p-126f) + RND(")
                            .append(n0).append(");\n");
                    return v;
                }
                case "java/lang/Math.abs(D)D":
                    return this.tmp(sb, "fabs(" + a.get(0).v() + ")", a.get(0).e());
                case "java/lang/Math.min(DD)D": case "java/lang/Math.max(DD)D": {
                    final String args = a.get(0).v() + ", " + a.get(1).v();
                    return this.tmp(sb, (key.contains("min") ? "jminf(" : "jmaxf(") + args + ")",
                            (key.contains("min") ? "MINE(" : "MAXE(") + args + ", " + a.get(0).e() + ", " + a.get(1).e() + ")");
                }
                case "java/lang/Math.floor(D)D": case "java/lang/Math.ceil(D)D": {
                    final String f = key.contains("floor") ? "floor" : "ceil";
                    final V x = a.get(0);
                    // Floor and ceil get a zero error bound, which only holds when both ends of
                    // the band round to the same integer. Otherwise the sample is flagged.
                    sb.append("  if (").append(f).append("((double) ").append(x.v()).append(" - (double) ").append(x.e())
                            .append(") != ").append(f).append("((double) ").append(x.v()).append(" + (double) ").append(x.e())
                            .append(")) c->unc |= 256;\n"); // error band straddles an integer boundary
                    return this.tmp(sb, f + "(" + x.v() + ")", "0.0f");
                }
                case "java/lang/Math.sqrt(D)D": {
                    final V x = a.get(0);
                    // Flagged unless x - e > 0.
                    sb.append("  if (!(").append(x.v()).append(" > ").append(x.e()).append(")) c->unc |= 256;\n");
                    final V v = this.tmp(sb, "sqrt(" + x.v() + ")", "0.0f");
                    // Uses sqrt(x) - sqrt(x-e) = e / (sqrt(x) + sqrt(x-e)). For x=4, e=0.5 this is
                    // 0.5 / (2 + 1.871) ≈ 0.129. The fmax stops a division by zero when both roots
                    // are 0.
                    sb.append("  ").append(v.e()).append(" = ").append(x.e()).append(" / fmax(").append(n0)
                            .append(" + sqrt(fmax(").append(x.v()).append(" - ").append(x.e()).append(", 0.0f)), 0x1p-126f) + RND(")
                            .append(n0).append(");\n");
                    return v;
                }
                case "net/minecraft/util/Mth.clamp(DDD)D": {
                    final V x = a.get(0), lo = a.get(1), hi = a.get(2);
                    // Flagged when the bounds' error bands may cross and x lies within the combined error of lo.
                    sb.append("  if (").append(lo.v()).append(" + ").append(lo.e()).append(" > ").append(hi.v())
                            .append(" - ").append(hi.e()).append(" && fabs(").append(x.v()).append(" - ").append(lo.v())
                            .append(") <= SAFE(").append(x.e()).append(" + ").append(lo.e()).append(")) c->unc |= 256;\n");
                    // Clamp never amplifies error, so the largest of the three input bounds covers
                    // the result.
                    return this.tmp(sb,
                            "(" + x.v() + " < " + lo.v() + " ? " + lo.v() + " : jminf(" + x.v() + ", " + hi.v() + "))",
                            "fmax(" + x.e() + ", fmax(" + lo.e() + ", " + hi.e() + "))");
                }
                default:
                    throw new Unsupported("certified fp32: static call " + key);
            }
        }

        private String cond32(final Node.Cond c, final StringBuilder sb) {
            final String cmp;
            if (c.kind() == Node.CmpKind.ICMP) {
                final String a = this.evInt32(c.intA(), sb), b = this.evInt32(c.intB(), sb);
                // Produces Java's -1/0/1 compare result so that every op below tests a single
                // integer the same way.
                cmp = "((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b + ") ? 0 : 1))";
            } else if (c.a() == c.b()) {
                // Self-compare is 0 unless the value is NaN; flagged when it is NaN
                // or its error bound is not finite.
                final V a = this.ev(c.a(), sb);
                sb.append("  if (isnan(").append(a.v()).append(") || !isfinite(").append(a.e()).append(
                        ")) c->unc |= 256;\n");
                // With identical operands the compare is exact except for NaN, so no error band
                // check is needed.
                cmp = "(isnan(" + a.v() + ") ? " + (c.kind() == Node.CmpKind.DCMPL ? "-1" : "1") + " : 0)";
            } else {
                final V a = this.ev(c.a(), sb);
                final V b = this.ev(c.b(), sb);
                // Flagged when |a-b| lies within the combined error band, since the
                // sign of the difference could then flip.
                sb.append("  if (fabs((double) ").append(a.v()).append(" - (double) ").append(b.v()).append(") <= (double) SAFE(")
                        .append(a.e()).append(" + ").append(b.e()).append(") && (").append(a.e())
                        .append(" > 0.0f || ").append(b.e()).append(" > 0.0f)) c->unc |= 256;\n");
                // NaN honors the instruction's bias: dcmpg -> 1, dcmpl -> -1.
                final String nan = c.kind() == Node.CmpKind.DCMPL ? "-1" : "1";
                cmp = "((isnan(" + a.v() + ") || isnan(" + b.v() + ")) ? " + nan + " : ((" + a.v() + ") < (" + b.v() + ")"
                        + " ? -1 : ((" + a.v() + ") == (" + b.v() + ") ? 0 : 1)))";
            }
            // The result is stored in a named int so the condition string stays short and is
            // evaluated once.
            final String r = "q" + this.tmp++;
            sb.append("  int ").append(r).append(" = ").append(cmp).append(";\n");
            return r + switch (c.op()) {
                case EQ -> " == 0";
                case NE -> " != 0";
                case LT -> " < 0";
                case GE -> " >= 0";
                case GT -> " > 0";
                case LE -> " <= 0";
            };
        }

        private String evInt32(final INode n, final StringBuilder sb) {
            return switch (n) {
                case final INode.IntConst c -> Integer.toString(c.value());
                case final INode.IntCoord c -> c.axis() == 0 ? "c->bx" : c.axis() == 1 ? "c->by" : "c->bz";
                case final INode.IntBin b -> {
                    final String x = this.evInt32(b.a(), sb), y = this.evInt32(b.b(), sb);
                    yield switch (b.op()) {
                        case ADD -> "(" + x + " + " + y + ")";
                        case SUB -> "(" + x + " - " + y + ")";
                        case MUL -> "(" + x + " * " + y + ")";
                        case DIV -> "(" + x + " / " + y + ")";
                        case REM -> "(" + x + " % " + y + ")";
                        // The shift count is masked with 31 to keep Java's int shift semantics on
                        // the device.
                        case SHL -> "(" + x + " << (" + y + " & 31))";
                        case SHR -> "(" + x + " >> (" + y + " & 31))";
                        // The value is cast to uint so the right shift is logical, matching Java's
                        // >>>.
                        case USHR -> "(int) ((uint) " + x + " >> (" + y + " & 31))";
                        case AND -> "(" + x + " & " + y + ")";
                        case OR -> "(" + x + " | " + y + ")";
                        case XOR -> "(" + x + " ^ " + y + ")";
                    };
                }
                case final INode.IntNeg g -> "(-" + this.evInt32(g.a(), sb) + ")";
                // The int part is exact in double, so only the shift's error can change the
                // truncated value.
                case final INode.DoubleToInt d when d.value() instanceof final Node.StaticCall s
                        && s.owner().equals("$op") && s.name().equals("dadd")
                        && s.args().get(0) instanceof final Node.IntToDouble i && s.args().get(1) instanceof final Node shift -> {
                    // (int) (double(x) + shift): flagged when the shift's error band
                    // changes the truncated result.
                    final String base = "(double) (" + this.evInt32(i.value(), sb) + ")";
                    final V v = this.ev(shift, sb);
                    final String r = "q" + this.tmp++;
                    // Saturating, round-toward-zero conversion keeps Java's (int) cast behaviour
                    // for out-of-range values.
                    sb.append("  int ").append(r).append(" = convert_int_sat_rtz(").append(base).append(" + (double) ").append(v.v()).append(");\n");
                    sb.append("  if (convert_int_sat_rtz(").append(base).append(" + ((double) ").append(v.v())
                            .append(" - (double) ").append(v.e()).append(")) != convert_int_sat_rtz(").append(base).append(" + ((double) ")
                            .append(v.v()).append(" + (double) ").append(v.e()).append("))) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.DoubleToInt d -> {
                    final V v = this.ev(d.value(), sb);
                    final String r = "q" + this.tmp++;
                    sb.append("  int ").append(r).append(" = convert_int_sat_rtz((double) ").append(v.v()).append(");\n");
                    // Flagged when truncating the low and high ends of the error band gives
                    // different ints.
                    sb.append("  if (convert_int_sat_rtz((double) ").append(v.v()).append(" - (double) ").append(v.e())
                            .append(") != convert_int_sat_rtz((double) ").append(v.v()).append(" + (double) ").append(v.e())
                            .append(")) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.IntStaticCall c -> {
                    final String key = staticKey(c.owner(), c.name(), c.desc());
                    if (!key.equals("net/minecraft/util/Mth.floor(D)I"))
                        throw new Unsupported("certified fp32: int static call " + key);
                    final V v = this.ev((Node) c.args().get(0), sb);
                    final String r = "q" + this.tmp++;
                    sb.append("  int ").append(r).append(" = jfloor((double) ").append(v.v()).append(");\n");
                    // Flagged when the error band straddles an integer, because the floored result
                    // could then differ.
                    sb.append("  if (jfloor((double) ").append(v.v()).append(" - (double) ").append(v.e())
                            .append(") != jfloor((double) ").append(v.v()).append(" + (double) ").append(v.e())
                            .append(")) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.SelectInt s -> {
                    final String cond = this.cond32(s.cond(), sb);
                    final String a = this.evInt32(s.whenJump(), sb), b = this.evInt32(s.whenFall(), sb);
                    yield "((" + cond + ") ? (" + a + ") : (" + b + "))";
                }
            };
        }

        /**
         * Returns {ff expression, fp32 error bound}. Coordinates are kept as double-float pairs so
         * that large block positions keep their low bits.
         */
        private String[] ffCoordinate(final Node n, final StringBuilder sb) {
            final String exact = this.ffExact(n, sb);
            if (exact != null) return new String[] {exact, "0.0f"};
            if (n instanceof final Node.StaticCall s && s.owner().equals("$op") && s.name().equals("dadd")
                    && s.args().get(0) instanceof final Node a && s.args().get(1) instanceof final Node b) {
                final String fa = this.ffExact(a, sb);
                if (fa != null) {
                    // Exact part plus an fp32 offset that carries its own error bound.
                    final V v = this.ev(b, sb);
                    return new String[] {"ff_add(" + fa + ", (ff) (" + v.v() + ", 0.0f))", v.e()};
                }
            }
            final V v = this.ev(n, sb);
            return new String[] {"((ff) (" + v.v() + ", 0.0f))", v.e()};
        }

        private String ffExact(final Node n, final StringBuilder sb) {
            // Only +0.0 qualifies. -0.0 compares equal to 0.0 but has nonzero raw bits, so it
            // falls through.
            if (n instanceof final Node.Const k && (k.value() == 0.0 && Double.doubleToRawLongBits(k.value()) == 0L))
                return "((ff) (0.0f, 0.0f))";
            if (n instanceof final Node.IntToDouble i) return ffCoord("(" + this.evInt32(i.value(), sb) + ")", 1.0);
            if (n instanceof final Node.StaticCall s && s.owner().equals("$op") && s.name().equals("dmul")
                    && s.args().get(0) instanceof final Node.IntToDouble i && s.args().get(1) instanceof final Node.Const k)
                return ffCoord("(" + this.evInt32(i.value(), sb) + ")", k.value());
            return null;
        }

        private static String ffCoord(final String axis, final double scale) {
            if (scale == 0.0) return "((ff) (0.0f, 0.0f))";
            if (scale == 1.0) return "ff_int(" + axis + ")";
            // The scale is split into a float hi part and a remainder lo. For 0.1, hi is
            // (float)0.1 and lo is the small difference 0.1 - hi, which together restore the
            // double.
            final float hi = (float) scale;
            if (hi == scale) return "ff_mulf(ff_int(" + axis + "), " + flit(hi) + ")";
            // Scale not exact in fp32: pass it as a hi/lo pair.
            return "ff_mulc(ff_int(" + axis + "), " + flit(hi) + ", " + flit((float) (scale - hi)) + ")";
        }

        private V scale4(final V n, final StringBuilder sb) {
            // Multiplying by 4 is exact in binary floating point, so the bound only scales by 4
            // and gets no rounding term.
            return this.tmp(sb, n.v() + " * 4.0f", n.e() + " * 4.0f");
        }

        private V mulOrAdd(final V a, final boolean mul, final double arg, final StringBuilder sb) {
            // The constant may not be exact in fp32, so it carries its own error k.e, which goes
            // into the bound.
            final V k = constant(arg);
            final String n0 = "t" + this.tmp;
            if (mul) {
                final V v = this.tmp(sb, a.v() + " * " + k.v(), "0.0f");
                sb.append("  ").append(v.e()).append(" = ").append(a.e()).append(" * fabs(").append(k.v()).append(") + fabs(")
                        .append(a.v()).append(") * ").append(k.e()).append(" + ").append(a.e()).append(" * ").append(k.e())
                        .append(" + RND(").append(n0).append(");\n");
                return v;
            }
            final V v = this.tmp(sb, a.v() + " + " + k.v(), "0.0f");
            sb.append("  ").append(v.e()).append(" = ").append(a.e()).append(" + ").append(k.e()).append(" + RND(")
                    .append(n0).append(");\n");
            return v;
        }

        private V ap2(final Node.Ap2 a, final StringBuilder sb) {
            // Constant operand: emit the add or multiply against the constant directly.
            if (a.type() == Node.Ap2Type.ADD || a.type() == Node.Ap2Type.MUL) {
                // Only ADD and MUL commute, so a constant on either side can be moved out. MIN and
                // MAX take the general path.
                final Node.Const k = a.a() instanceof Node.Const c1 ? c1 : a.b() instanceof Node.Const c2 ? c2 : null;
                if (k != null) {
                    final Node other = a.a() == k ? a.b() : a.a();
                    return this.mulOrAdd(this.ev(other, sb), a.type() == Node.Ap2Type.MUL, k.value(), sb);
                }
            }
            final V x = this.ev(a.a(), sb);
            if (a.type() == Node.Ap2Type.ADD) {
                final V y = this.ev(a.b(), sb);
                final String n0 = "t" + this.tmp;
                final V v = this.tmp(sb, x.v() + " + " + y.v(), "0.0f");
                sb.append("  ").append(v.e()).append(" = ").append(x.e()).append(" + ").append(y.e()).append(" + RND(").append(n0).append(");\n");
                return v;
            }
            final V out = this.decl(sb);
            switch (a.type()) {
                case MUL: {
                    // The largest magnitude b can reach, taken from its declared range. It bounds
                    // x*b when x is zero but still carries error.
                    final double bmax = Math.max(Math.abs(a.b().min()), Math.abs(a.b().max()));
                    // x == 0 short-circuits to 0 without evaluating b.
                    sb.append("  if (").append(x.v()).append(" == 0.0f) { ").append(out.v()).append(" = 0.0f; ");
                    // Above this limit, ex * bmax could overflow to infinity, so the bound is not
                    // used.
                    if (bmax < 1.2676506002282294E30) {    // 2^100
                        sb.append(out.e()).append(" = ").append(x.e()).append(" * ").append(up(bmax)).append("; } else {\n");
                    } else {
                        // b's range is too large to bound; flagged when x carries any error.
                        sb.append(out.e()).append(" = 0.0f; if (").append(x.e()).append(" > 0.0f) c->unc |= 256; } else {\n");
                    }
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = ").append(x.v()).append(" * ").append(y.v()).append(";\n");
                    sb.append("  ").append(out.e()).append(" = fabs(").append(x.v()).append(") * ").append(y.e())
                            .append(" + fabs(").append(y.v()).append(") * ").append(x.e()).append(" + ").append(x.e())
                            .append(" * ").append(y.e()).append(" + RND(").append(out.v()).append(");\n  }\n");
                    break;
                }
                case MIN: {
                    // x below b's minimum: the result is x without evaluating b.
                    sb.append("  if (").append(x.v()).append(" < ").append(flit(ceilF(a.b().min()))).append(") { ")
                            .append(out.v()).append(" = ").append(x.v()).append("; ").append(out.e())
                            .append(" = ").append(x.e()).append("; } else {\n");
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = jminf(").append(x.v()).append(", ").append(y.v()).append("); ")
                            .append(out.e()).append(" = MINE(").append(x.v()).append(", ").append(y.v()).append(", ")
                            .append(x.e()).append(", ").append(y.e()).append(");\n  }\n");
                    break;
                }
                case MAX: {
                    // x above b's maximum: the result is x without evaluating b.
                    sb.append("  if (").append(x.v()).append(" > ").append(flit(floorF(a.b().max()))).append(") { ")
                            .append(out.v()).append(" = ").append(x.v()).append("; ").append(out.e())
                            .append(" = ").append(x.e()).append("; } else {\n");
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = jmaxf(").append(x.v()).append(", ").append(y.v()).append("); ")
                            .append(out.e()).append(" = MAXE(").append(x.v()).append(", ").append(y.v()).append(", ")
                            .append(x.e()).append(", ").append(y.e()).append(");\n  }\n");
                    break;
                }
                default:
                    throw new IllegalStateException();
            }
            return out;
        }

        private V mapped(final Node.Mapped m, final StringBuilder sb) {
            final V a = this.ev(m.input(), sb);
            final String x = a.v(), ex = a.e();
            return switch (m.type()) {
                case ABS -> this.tmp(sb, "fabs(" + x + ")", ex);
                case SQUARE -> {
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, x + " * " + x, "0.0f");
                    // The square's bound is 2|x|e + e². For x=3, e=0.1 this gives 0.6+0.01 = 0.61
                    // before rounding.
                    sb.append("  ").append(v.e()).append(" = 2.0f * fabs(").append(x).append(") * ").append(ex)
                            .append(" + ").append(ex).append(" * ").append(ex).append(" + RND(").append(n0).append(");\n");
                    yield v;
                }
                case CUBE -> {
                    // Shares its counter value with n0 without incrementing it. The q and t
                    // prefixes keep the two names distinct.
                    final String sq = "q" + this.tmp;
                    sb.append("  float ").append(sq).append(" = ").append(x).append(" * ").append(x).append(";\n");
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, sq + " * " + x, "0.0f");
                    // The expansion of (x+e)³ - x³, plus the rounding of the intermediate square
                    // scaled by |x|, plus the final rounding.
                    sb.append("  ").append(v.e()).append(" = 3.0f * ").append(sq).append(" * ").append(ex)
                            .append(" + 3.0f * fabs(").append(x).append(") * ").append(ex).append(" * ").append(ex)
                            .append(" + ").append(ex).append(" * ").append(ex).append(" * ").append(ex)
                            .append(" + RND(").append(sq).append(") * fabs(").append(x).append(") + RND(").append(n0).append(");\n");
                    yield v;
                }
                // Both branches have slope at most 1, so the input error bound carries over
                // unchanged.
                case HALF_NEGATIVE -> this.tmp(sb, x + " > 0 ? " + x + " : " + x + " * 0.5f", ex);
                case QUARTER_NEGATIVE -> this.tmp(sb, x + " > 0 ? " + x + " : " + x + " * 0.25f", ex);
                case INVERT -> {
                    // The error bound is infinite unless |x| exceeds its own error.
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, "(float) (1.0 / (double) " + x + ")", "0.0f");
                    // Uses 1/(|x|-e) - 1/|x| = e / (|x|(|x|-e)). For x=2, e=0.5 this gives
                    // 0.5/(2*1.5) ≈ 0.167.
                    sb.append("  ").append(v.e()).append(" = fabs(").append(x).append(") > SAFE(").append(ex)
                            .append(") ? SAFE(").append(ex).append(" / (fabs(").append(x).append(") * (fabs(")
                            .append(x).append(") - SAFE(").append(ex).append(")))) + RND(").append(n0).append(") : INFINITY;\n");
                    yield v;
                }
                case SQUEEZE -> {
                    // Squeeze is evaluated in double, then rounded to fp32.
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, "(float) jsqueeze((double) " + x + ")", "0.0f");
                    // The input error is scaled by half, plus the fp32 rounding of the double
                    // result.
                    sb.append("  ").append(v.e()).append(" = 0.5f * ").append(ex).append(" + RND(").append(n0).append(");\n");
                    yield v;
                }
            };
        }

    }
}
