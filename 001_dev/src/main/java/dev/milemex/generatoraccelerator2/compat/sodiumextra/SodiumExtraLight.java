package dev.milemex.generatoraccelerator2.compat.sodiumextra;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.light.LightLayers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

/**
 * Sodium Extra's own light updates switch, bound once by reflection. Light
 * layers are recorded only while the switch leaves light updates on.
 */
public final class SodiumExtraLight {

    private static final String CLIENT_MOD =
            "me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod";

    private static MethodHandle options;
    private static Field renderSettings;
    private static Field lightUpdates;

    private SodiumExtraLight() {}

    /** Binds the switch. Idempotent. Returns false if the switch cannot be found. */
    public static synchronized boolean register() {
        // A non-null handle means an earlier call already bound all three members, since options
        // is set last.
        if (options != null) return true;
        try {
            Class<?> mod = Reflect.type(CLIENT_MOD);
            if (mod == null) return false;
            // The return type is read from the public method first, so the lookup matches whatever
            // options type the installed version declares.
            MethodHandle get = MethodHandles.publicLookup().findStatic(mod, "options",
                    MethodType.methodType(mod.getMethod("options").getReturnType()));
            Field render = get.type().returnType().getField("renderSettings");
            Field updates = render.getType().getField("lightUpdates");
            // A field of any other type would make getBoolean fail on every read, so binding stops
            // here instead.
            if (updates.getType() != boolean.class) return false;
            // The fields are stored before options so that a non-null options always implies both
            // fields are set.
            renderSettings = render;
            lightUpdates = updates;
            options = get;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Ga2Log.get("Compat")
                    .info("Sodium Extra light updates: unknown shape ({}) -> light layers off", e.toString());
            return false;
        }
        // Only reached once binding succeeds; light layers then record while updatesOff answers
        // false.
        LightLayers.recordWhile(() -> !updatesOff());
        return true;
    }

    /**
     * Any fault answers false, so light layers keep recording rather than
     * crashing.
     */
    static boolean updatesOff() {
        try {
            Object o = (Object) options.invoke();
            Object render = o == null ? null : renderSettings.get(o);
            // A null options object or render settings counts as updates on.
            return render != null && !lightUpdates.getBoolean(render);
        } catch (Throwable t) {
            return false;
        }
    }
}
