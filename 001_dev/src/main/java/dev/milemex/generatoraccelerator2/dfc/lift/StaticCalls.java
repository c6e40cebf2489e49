/*
 * Decides which static helper calls a lifted density function may keep, and runs any such call
 * through one fixed five-double dispatch. allowed checks a signature against a fixed set plus one
 * extern sampler entry. invoke fetches a handle cached under the method name, resolving it on
 * first use, and every handle is adapted so invokeExact always takes five doubles and returns a
 * double. argSorts and returnSort report a descriptor's argument and return kinds as single
 * letters.
 */
package dev.milemex.generatoraccelerator2.dfc.lift;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

/**
 * The static math helpers a pure density function may call as an {@code INVOKESTATIC} leaf, and
 * their uniform {@code (DDDDD)D} call shape. Everything else stops the lift: only calls on this
 * {@linkplain #allowed whitelist} (plus the extern sampler entry point) are admitted.
 */
public final class StaticCalls {

    public static final String MATH = "java/lang/Math";

    public static final String MTH = "net/minecraft/util/Mth";

    private StaticCalls() {
    }

    /**
     * Keys are owner, a dot, the method name and its descriptor, such as java/lang/Math.max(DD)D,
     * so int and double overloads are distinct entries and a descriptor must match exactly.
     */
    private static final Set<String> ALLOWED = Set.of(
            MATH + ".abs(D)D", MATH + ".max(DD)D",
            MATH + ".min(DD)D", MATH + ".sqrt(D)D",
            MATH + ".cbrt(D)D", MATH + ".floor(D)D",
            MATH + ".ceil(D)D", MATH + ".rint(D)D",
            MATH + ".pow(DD)D", MATH + ".exp(D)D",
            MATH + ".log(D)D", MATH + ".log10(D)D",
            MATH + ".sin(D)D", MATH + ".cos(D)D",
            MATH + ".tan(D)D", MATH + ".atan(D)D",
            MATH + ".atan2(DD)D", MATH + ".hypot(DD)D",
            MATH + ".signum(D)D", MATH + ".fma(DDD)D",

            MATH + ".abs(I)I", MATH + ".max(II)I",
            MATH + ".min(II)I",

            MATH + ".floorDiv(II)I", MATH + ".floorMod(II)I",

            MTH + ".clamp(DDD)D", MTH + ".clampedLerp(DDD)D",
            MTH + ".lerp(DDD)D", MTH + ".inverseLerp(DDD)D",
            MTH + ".clampedMap(DDDDD)D", MTH + ".map(DDDDD)D",
            MTH + ".square(D)D", MTH + ".smoothstep(D)D",
            MTH + ".smoothstepDerivative(D)D", MTH + ".absMax(DD)D",
            MTH + ".lengthSquared(DD)D", MTH + ".lengthSquared(DDD)D",
            MTH + ".length(DD)D", MTH + ".length(DDD)D",
            MTH + ".wrapDegrees(D)D", MTH + ".fastInvSqrt(D)D",
            MTH + ".abs(I)I", MTH + ".floor(D)I",
            MTH + ".ceil(D)I",

            MTH + ".clamp(III)I", MTH + ".floorDiv(II)I",
            MTH + ".positiveModulo(II)I", MTH + ".square(I)I",
            MTH + ".lerpInt(FII)I"
    );

    /**
     * The widest shape any allowed call has, so one dispatch arity serves them all.
     */
    public static final int MAX_ARGS = 5;

    private static final Map<String, Call[]> CALLS = new ConcurrentHashMap<>();
    /**
     * The shape every cached handle is adapted to, which lets invoke call invokeExact with one
     * fixed signature.
     */
    private static final MethodType UNIFORM =
            MethodType.methodType(double.class, double.class, double.class, double.class, double.class, double.class);

    private record Call(String owner, String desc, MethodHandle handle) {
    }

    /**
     * Owner, name and descriptor pass through Names before the set lookup, while the extern
     * sampler entry is compared on the raw strings.
     */
    public static boolean allowed(String owner, String method, String desc) {
        if (ALLOWED.contains(Names.mojangClass(owner) + "." + Names.mojangMethod(method) + Names.mojangDesc(desc))) {
            return true;
        }
        return owner.equals("dev/milemex/generatoraccelerator2/dfc/runtime/ExternSamplers")
                && method.equals("sample") && desc.equals("(IDDD)D");
    }

    /**
     * Trailing arguments past the target's arity are ignored. Only failures inside invokeExact are
     * wrapped here; resolve errors propagate as thrown.
     */
    public static double invoke(String owner, String method, String desc, double a0, double a1, double a2, double a3,
                                double a4) {
        MethodHandle mh = handle(owner, method, desc);
        try {
            return (double) mh.invokeExact(a0, a1, a2, a3, a4);
        } catch (Throwable t) {
            throw new IllegalStateException("static call failed: " + owner + "." + method + desc, t);
        }
    }

    private static MethodHandle handle(String owner, String method, String desc) {
        // Lock-free fast path: an array in the map is never mutated, only replaced, so scanning it
        // while another thread merges is consistent.
        Call[] calls = CALLS.get(method);
        if (calls != null) {
            for (Call c : calls) {
                if (c.owner().equals(owner) && c.desc().equals(desc)) {
                    return c.handle();
                }
            }
        }
        // Resolution runs outside merge, so two threads may both resolve the same call; merge
        // keeps whichever entry landed first, and the handle returned here behaves the same either
        // way.
        Call resolved = new Call(owner, desc, resolve(owner, method, desc));
        CALLS.merge(method, new Call[]{resolved}, (old, add) -> {
            for (Call c : old)
                if (c.owner().equals(owner) && c.desc().equals(desc))
                    return old;
            Call[] out = Arrays.copyOf(old, old.length + 1);
            out[old.length] = resolved;
            return out;
        });
        return resolved.handle();
    }

    private static MethodHandle resolve(String owner, String method, String desc) {
        try {
            // Passing false loads the class without running its static initializer at this point.
            Class<?> cls = Class.forName(owner.replace('/', '.'), false, StaticCalls.class.getClassLoader());
            MethodType type = MethodType.fromMethodDescriptorString(desc, StaticCalls.class.getClassLoader());
            if (type.parameterCount() > MAX_ARGS) {
                throw new IllegalStateException("more than " + MAX_ARGS + " arguments: " + owner + "." + method + desc);
            }
            int n = type.parameterCount();
            MethodHandle mh = MethodHandles.publicLookup().findStatic(cls, method, type);
            mh = MethodHandles.explicitCastArguments(mh, UNIFORM.dropParameterTypes(n, MAX_ARGS));
            // Appends ignored double parameters from position n up to five; sqrt(D)D gains four,
            // giving (DDDDD)D.
            return MethodHandles.dropArguments(mh, n, UNIFORM.parameterList().subList(n, MAX_ARGS));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot resolve " + owner + "." + method + desc, e);
        }
    }

    /**
     * The compile-time argument sorts of a descriptor, in order: {@code D}ouble / {@code I}nt / {@code F}loat.
     */
    public static char[] argSorts(String desc) {
        Type[] t = Type.getArgumentTypes(desc);
        char[] out = new char[t.length];
        for (int i = 0; i < t.length; i++) {
            out[i] = t[i].getSort() == Type.DOUBLE ? 'D' : t[i].getSort() == Type.INT ? 'I'
                    : t[i].getSort() == Type.FLOAT ? 'F' : '?';
        }
        return out;
    }

    public static char returnSort(String desc) {
        Type r = Type.getReturnType(desc);
        // Only double and int returns are recognised; a float or any other return gives a question
        // mark.
        return r.getSort() == Type.DOUBLE ? 'D' : r.getSort() == Type.INT ? 'I' : '?';
    }
}
