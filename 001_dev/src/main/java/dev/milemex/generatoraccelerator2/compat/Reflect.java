package dev.milemex.generatoraccelerator2.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** Small, optional reflection helpers. The lookups return null when the class or shape is not
 *  there, so a caller simply sees "not vanilla" and stands down. */
public final class Reflect {

    private Reflect() {}

    /** The values of a record's components when its class is named {@code className} and
     *  its components are named exactly {@code names} (in order), in declared order.
     *  Null otherwise -- a renamed or re-bundled record therefore stands the caller down. */
    @Nullable
    public static Object[] components(Object value, String className, String... names) {
        Class<?> c = value.getClass();
        // Matching by name, not by Class, keeps this working without a compile-time dependency on
        // the record type.
        if (!c.getName().equals(className) || !c.isRecord()) {
            return null;
        }
        RecordComponent[] rc = c.getRecordComponents();
        if (rc.length != names.length) {
            return null;
        }
        Object[] values = new Object[names.length];
        try {
            for (int i = 0; i < names.length; i++) {
                if (!rc[i].getName().equals(names[i])) {
                    // Checking names in order catches a record whose components were swapped or
                    // renamed but kept the same count.
                    return null; // same count, different shape: stand down
                }
                Method accessor = rc[i].getAccessor();
                // The result is ignored; if access is still refused, invoke throws and the whole
                // lookup returns null.
                accessor.trySetAccessible();
                values[i] = accessor.invoke(value);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return values;
    }

    /** The class's own declared methods, or none when a referenced type cannot resolve. */
    public static Method[] declaredMethods(Class<?> type) {
        try {
            // Resolving the signatures of declared methods can fail with NoClassDefFoundError when
            // a referenced class is absent.
            return type.getDeclaredMethods();
        } catch (LinkageError e) {
            return new Method[0];
        }
    }

    /** The declared field {@code name} of a value whose class is named {@code className},
     *  null otherwise -- a renamed field or class stands the caller down. */
    @Nullable
    public static Object field(Object value, String className, String name) {
        Class<?> c = value.getClass();
        if (!c.getName().equals(className)) {
            return null;
        }
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.trySetAccessible();
            return f.get(value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The field of a value whose class is named {@code className} whose declared type
     *  is or extends {@code type}, when exactly one such field exists, null otherwise -- a renamed
     *  field, an ambiguous one, or a re-typed one stands the caller down. */
    @Nullable
    public static Object fieldOfType(Object value, String className, Class<?> type) {
        Class<?> c = value.getClass();
        if (!c.getName().equals(className)) {
            return null;
        }
        java.lang.reflect.Field found = null;
        java.lang.reflect.Field[] fields;
        try {
            fields = c.getDeclaredFields();
        } catch (LinkageError e) {
            return null;
        }
        for (java.lang.reflect.Field f : fields) {
            // A field whose type is a subtype of the requested type also counts, so two such
            // fields make the lookup ambiguous.
            if (type.isAssignableFrom(f.getType())) {
                if (found != null) {
                    return null; // ambiguous: more than one field of that type
                }
                found = f;
            }
        }
        if (found == null) {
            return null;
        }
        try {
            found.trySetAccessible();
            return found.get(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The named class, or null when absent. */
    @Nullable
    public static Class<?> type(String name) {
        try {
            // Passing false avoids running the class's static initializer just to probe whether it
            // exists.
            return Class.forName(name, false, Reflect.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The first declared method of {@code owner} whose name ends with {@code suffix} and whose
     *  staticness, return type and exact parameter types match, as a MethodHandle; null when
     *  there is none or it cannot be opened. */
    @Nullable
    public static MethodHandle mergedMethod(Class<?> owner, String suffix, boolean isStatic,
            Class<?> returnType, Class<?>... params) {
        // Matching by suffix lets a name prefixed by mixin merging still be found.
        return mergedMethod(owner, name -> name.endsWith(suffix), isStatic, returnType, params);
    }

    /** As {@link #mergedMethod(Class, String, boolean, Class, Class[])}, selecting by an arbitrary
     *  name {@link Predicate}. */
    @Nullable
    public static MethodHandle mergedMethod(Class<?> owner, Predicate<String> name, boolean isStatic,
            Class<?> returnType, Class<?>... params) {
        // The first match in declaration order wins, and getDeclaredMethods gives no guaranteed
        // order, so the name test should match only one method.
        for (Method m : declaredMethods(owner)) {
            if (name.test(m.getName())
                    && Modifier.isStatic(m.getModifiers()) == isStatic
                    && m.getReturnType() == returnType
                    && Arrays.equals(m.getParameterTypes(), params)) {
                try {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return null; // access refused -> stand down
                }
            }
        }
        return null;
    }

    /** Rethrows an Error; otherwise returns the throwable as an unchecked exception for the
     *  caller to throw. */
    public static RuntimeException unchecked(Throwable t) {
        if (t instanceof Error e) {
            // Errors are rethrown as they are and never wrapped, so failures like OutOfMemoryError
            // keep their type.
            throw e;
        }
        // Checked exceptions are wrapped so callers can write "throw unchecked(t)" without
        // declaring them.
        return t instanceof RuntimeException r ? r : new IllegalStateException(t);
    }
}
