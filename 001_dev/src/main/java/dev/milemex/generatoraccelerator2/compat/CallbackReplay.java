/*
 * Records other mixins' plain head and return callbacks on a few hooked methods so the fast path
 * can call them itself through method handles. take groups a target's changes by mixin. When every
 * change of a mixin is a callback at one of the hook's Sites, take stores them in RECORDED under
 * hook, method and point and returns the rest. handles turns the recorded callbacks into
 * MethodHandles adapted to the caller's type and caches each array in HANDLES. complete checks
 * that every recorded callback bound. Because cached arrays are never refreshed, take must run for
 * a hook before handles is asked about it.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.Logger;

/**
 * Keeps hooks that other mixins also inject into, by recording those mixins'
 * head and return callbacks so the fast path can call them itself.
 */
public final class CallbackReplay {

    private CallbackReplay() {}

    private static final Logger LOGGER = Ga2Log.get("Compat");

    /* Hook names that have callback sites. */
    public static final String POI_SKIP = "state.poiSkip";
    public static final String TREES = "trees";

    public enum Point { HEAD, RETURN }

    /* A hook, the method it covers and the points where callbacks there can be replayed. */
    record Site(String hook, String method, Set<Point> points) {}

    /**
     * Methods are matched by Mojang name; poiSkip accepts both points, trees only HEAD and
     * gpu.biomes only RETURN.
     */
    private static final List<Site> SITES = List.of(
            new Site(POI_SKIP, "onBlockStateChange", Set.of(Point.HEAD, Point.RETURN)),
            new Site(TREES, "doPlace", Set.of(Point.HEAD)),
            new Site("gpu.biomes", "doCreateBiomes", Set.of(Point.RETURN)));

    /** One recorded callback handler. */
    public record Callback(String mixin, String owner, String name, String desc,
            boolean isStatic, Point point, int at) {}

    /**
     * For example, key(TREES, "doPlace", Point.HEAD) is "trees|doPlace|HEAD".
     */
    private static String key(String hook, String method, Point point) {
        return hook + "|" + method + "|" + point;
    }

    /**
     * Records the changes that are plain callbacks at the hook's sites and
     * returns the rest. A mixin's changes are taken all or none.
     */
    public static List<MergedMethods.Change> take(String hook, ClassNode target,
            List<MergedMethods.Change> changes) {
        // For a hook without sites, the same list is returned unchanged.
        List<Site> sites = SITES.stream().filter(s -> s.hook.equals(hook)).toList();
        if (sites.isEmpty() || changes.isEmpty()) return changes;

        // LinkedHashMap keeps mixins in first-seen order, so rest lists each mixin's changes
        // together in that order.
        Map<String, List<MergedMethods.Change>> byMixin = new LinkedHashMap<>();
        for (MergedMethods.Change c : changes) {
            byMixin.computeIfAbsent(c.mixin(), k -> new ArrayList<>()).add(c);
        }
        List<MergedMethods.Change> rest = new ArrayList<>();
        for (Map.Entry<String, List<MergedMethods.Change>> e : byMixin.entrySet()) {
            List<Callback> callbacks = new ArrayList<>();
            List<String> sitesOf = new ArrayList<>();
            for (MergedMethods.Change c : e.getValue()) {
                Callback cb = null;
                // The first matching site wins; sitesOf stays parallel to callbacks so each one is
                // stored under its own method.
                for (Site s : sites) {
                    cb = callback(target, c, s);
                    if (cb != null) { sitesOf.add(s.method); break; }
                }
                // One change that is not a replayable callback returns every change of that mixin
                // to the caller.
                if (cb == null) { callbacks = null; break; }
                callbacks.add(cb);
            }
            if (callbacks == null) {
                rest.addAll(e.getValue());
                continue;
            }
            for (int i = 0; i < callbacks.size(); i++) {
                Callback cb = callbacks.get(i);
                // Merging drops equal records and sorts by at, so callbacks run in instruction
                // order; one at index 4 already stored plus a new one at 2 gives [2, 4].
                RECORDED.merge(key(hook, sitesOf.get(i), cb.point()), List.of(cb), (a, b) -> {
                    List<Callback> all = new ArrayList<>(a);
                    b.stream().filter(x -> !all.contains(x)).forEach(all::add);
                    all.sort(Comparator.comparingInt(Callback::at));
                    return List.copyOf(all);
                });
            }
            LOGGER.info("hook '{}' shared with {} -> kept, its callbacks run where vanilla runs them",
                    hook, e.getKey());
        }
        return rest;
    }

    /** The callback the change is, at the hook's site, or none. */
    static Callback callback(ClassNode target, MergedMethods.Change c, Site site) {
        // A negative at has no call to place; the "(" stops a site method name from matching a
        // longer method name.
        if (c.at() < 0 || !c.inspected().startsWith(site.method + "(")) return null;
        MethodNode inspected = method(target, c.inspected());
        MethodNode handler = method(target, c.method());
        if (inspected == null || handler == null || !handler.name.startsWith("handler$")) return null;
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // The handler must be static exactly when the target is, so both take the same receiver.
        if (isStatic != ((inspected.access & Opcodes.ACC_STATIC) != 0)) return null;
        if (Type.getReturnType(handler.desc) != Type.VOID_TYPE) return null;
        Type[] args = Type.getArgumentTypes(inspected.desc);
        Type[] params = Type.getArgumentTypes(handler.desc);
        // The handler takes the target's arguments plus a CallbackInfo or CallbackInfoReturnable
        // last; a target (IZ)V needs a handler (IZ, CallbackInfo)V.
        if (params.length != args.length + 1 || !isCallbackInfo(params[args.length].getInternalName())) {
            return null;
        }
        for (int i = 0; i < args.length; i++) {
            if (!args[i].equals(params[i])) return null;
        }
        /* Only callbacks at the head or just before a return are replayed. */
        Point point = point(inspected, c.at());
        if (point == null || !site.points.contains(point)) return null;
        return new Callback(c.mixin(), target.name, handler.name, handler.desc, isStatic, point, c.at());
    }

    private static MethodNode method(ClassNode target, String mojangKey) {
        for (MethodNode m : target.methods) {
            if (Names.mojangMethodKey(m.name, m.desc).equals(mojangKey)) return m;
        }
        return null;
    }

    private static boolean isCallbackInfo(String internalName) {
        return internalName.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfo")
                || internalName.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable");
    }

    /* HEAD if only callback code precedes the call, RETURN if only callback
     * code lies between it and a return, otherwise none. */
    private static Point point(MethodNode m, int index) {
        // at indexes the full instruction list, pseudo-nodes included.
        AbstractInsnNode call = m.instructions.get(index);
        boolean head = true;
        // HEAD only if everything before the call is callback plumbing.
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != call; insn = insn.getNext()) {
            if (!callbackCode(insn)) { head = false; break; }
        }
        if (head) return Point.HEAD;
        // Otherwise scans forward; RETURN needs a return opcode reached through callback code
        // only, and running off the end gives null.
        for (AbstractInsnNode insn = call.getNext(); insn != null; insn = insn.getNext()) {
            int op = insn.getOpcode();
            if (op >= Opcodes.IRETURN && op <= Opcodes.RETURN) return Point.RETURN;
            if (!callbackCode(insn)) return null;
        }
        return null;
    }

    private static boolean callbackCode(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        // Negative opcodes mark labels, frames and line numbers, which emit no code.
        if (op < 0) return true; // labels, frames, line numbers
        // Loads, stores, small constants, stack shuffles, returns and simple branches are what
        // injected callback code uses to set up and test CallbackInfo.
        if (op >= Opcodes.ILOAD && op <= Opcodes.ALOAD
                || op >= Opcodes.ISTORE && op <= Opcodes.ASTORE
                || op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5
                || op == Opcodes.LDC || op == Opcodes.DUP || op == Opcodes.POP
                || op == Opcodes.ACONST_NULL
                || op >= Opcodes.IRETURN && op <= Opcodes.RETURN
                || op == Opcodes.IFEQ || op == Opcodes.IFNE
                || op == Opcodes.GOTO) {
            return true;
        }
        // NEW is allowed only for the callback info types, while any CHECKCAST is allowed.
        if (insn instanceof TypeInsnNode t) return op == Opcodes.NEW && isCallbackInfo(t.desc)
                || op == Opcodes.CHECKCAST;
        if (insn instanceof MethodInsnNode mi) {
            // Calls on CallbackInfo, boxing or unboxing in java/lang, and other handler$ calls
            // count, so several callbacks at one point do not hide each other.
            return isCallbackInfo(mi.owner)
                    || mi.owner.startsWith("java/lang/") && (mi.name.endsWith("Value") || mi.name.equals("valueOf"))
                    || mi.name.startsWith("handler$");
        }
        return false;
    }

    public static boolean any(String hook, String method) {
        return RECORDED.containsKey(key(hook, method, Point.HEAD))
                || RECORDED.containsKey(key(hook, method, Point.RETURN));
    }

    /** Bound callback handles, cached per hook, method, point and method type. */
    private static final Map<String, MethodHandle[]> HANDLES = new ConcurrentHashMap<>();
    /**
     * Maps key(hook, method, point) to immutable lists sorted by at.
     */
    private static final Map<String, List<Callback>> RECORDED = new ConcurrentHashMap<>();

    /**
     * The recorded callbacks at one point, bound to the given type; empty if
     * any of them cannot be bound.
     */
    public static MethodHandle[] handles(String hook, String method, Point point, MethodType type) {
        // The descriptor is part of the key, so callers with different types get separate arrays.
        String k = key(hook, method, point) + "|" + type.toMethodDescriptorString();
        MethodHandle[] h = HANDLES.get(k);
        // get then put is not atomic, so two threads may both resolve; each builds the array from
        // the same recorded list.
        if (h == null) {
            // With nothing recorded this resolves to an empty array.
            h = resolve(RECORDED.getOrDefault(key(hook, method, point), List.of()), type);
            HANDLES.put(k, h);
        }
        return h;
    }

    /** All callbacks the hook installed are bound and fit the type. */
    public static boolean complete(String hook, String method, MethodType head, MethodType ret) {
        // resolve gives an empty array on any failure, so lengths match only when every callback
        // bound or none was recorded; a null ret skips the return check.
        return handles(hook, method, Point.HEAD, head).length
                == RECORDED.getOrDefault(key(hook, method, Point.HEAD), List.of()).size()
                && (ret == null || handles(hook, method, Point.RETURN, ret).length
                == RECORDED.getOrDefault(key(hook, method, Point.RETURN), List.of()).size());
    }

    private static MethodHandle[] resolve(List<Callback> callbacks, MethodType type) {
        List<MethodHandle> out = new ArrayList<>();
        for (Callback cb : callbacks) {
            try {
                // Loaded through this class's loader without running static initializers.
                Class<?> owner = Class.forName(cb.owner().replace('/', '.'), false,
                        CallbackReplay.class.getClassLoader());
                MethodType desc = MethodType.fromMethodDescriptorString(cb.desc(), owner.getClassLoader());
                Method m = owner.getDeclaredMethod(cb.name(), desc.parameterArray());
                // setAccessible lets the lookup unreflect a handler this class could not otherwise
                // reach.
                m.setAccessible(true);
                // asType adapts the handle to the caller's type and throws if the types cannot be
                // converted; that failure is caught below.
                out.add(MethodHandles.lookup().unreflect(m).asType(type));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("callback {} of {} -> cannot be called, fast path off there ({})",
                        cb.name(), cb.mixin(), e.toString());
                // All or nothing: one failure yields an empty array, which handles caches, so
                // binding is not retried.
                return new MethodHandle[0];
            }
        }
        return out.toArray(new MethodHandle[0]);
    }

}
