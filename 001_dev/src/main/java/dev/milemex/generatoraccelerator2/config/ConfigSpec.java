package dev.milemex.generatoraccelerator2.config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A typed config schema: one definition site per value, immutable key paths derived from the tables that are
 * open at definition time, and descriptions kept alongside each value and table.
 *
 * <p>Define value + description + default + range (for numeric types) in one fluent chain:</p>
 * <pre>{@code
 * ConfigSpec.Builder builder = new ConfigSpec.Builder();
 * builder.push("pregen");
 * ConfigSpec.IntValue radius = builder.comment("Pregeneration radius in chunks")
 *         .defineInRange("radius", 32, 0, 30000);
 * builder.pop();
 * ConfigSpec spec = builder.build();
 * }</pre>
 * <p>Register the spec with {@link ConfigManager#register}, then read values via {@code get()} or the typed
 * {@code getAs*()} accessors.</p>
 */
public final class ConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, List<String>> tableComments;
    private volatile boolean loaded;

    private ConfigSpec(List<ConfigValue<?>> values, Map<List<String>, List<String>> tableComments) {
        // Copied so later builder calls cannot change the values of a built spec.
        this.values = List.copyOf(values);
        this.tableComments = tableComments;
    }

    /** Whether {@link ConfigManager#register} has loaded this spec; before that every {@link ConfigValue} still
     * reads its default. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Called by the manager after the first load. */
    void setLoaded() {
        this.loaded = true;
    }

    /** All values in definition order. */
    List<ConfigValue<?>> values() {
        return values;
    }

    /** The comment attached to a table header (may be empty). */
    List<String> tableComment(List<String> path) {
        return tableComments.getOrDefault(path, List.of());
    }

    /** Fluent builder. */
    public static final class Builder {

        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, List<String>> tableComments = new HashMap<>();
        private List<String> comment = List.of();

        /** Comment for the <b>next</b> defined value or table, one entry per line. */
        public Builder comment(String... lines) {
            this.comment = List.of(lines);
            return this;
        }

        /** Opens a nested table; values defined until the matching {@link #pop()} live beneath it. */
        public Builder push(String name) {
            path.addLast(name);
            if (!comment.isEmpty()) {
                // The key is a copy of the full open path, so nested tables keep separate
                // comments. For example, push("a") then push("b") gives the key [a, b].
                tableComments.put(List.copyOf(path), comment);
                // The pending comment is used up by this table, so it never also attaches to the
                // next value.
                comment = List.of();
            }
            return this;
        }

        /** Closes the most recent {@link #push(String)}. */
        public Builder pop() {
            if (path.isEmpty()) {
                // Fails early, because removeLast on an empty deque would throw a less clear
                // error.
                throw new IllegalStateException("pop() without push()");
            }
            path.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(entryPath(key), takeComment(), defaultValue));
        }

        /** Any non-boolean type (a value class of your own included: the value is stored and returned as-is
         * when its TOML value is an instance of the default's class). */
        public <T> ConfigValue<T> define(String key, T defaultValue) {
            // Booleans must go through the BooleanValue overload so that getAsBoolean is
            // available.
            if (defaultValue instanceof Boolean) {
                throw new IllegalArgumentException("use define(String, boolean) for " + key);
            }
            return add(new ConfigValue<>(entryPath(key), takeComment(), defaultValue));
        }

        /** Integer with a validated range (appended to the description). */
        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            // The range line is added to the description written to the file. For example, 0 and
            // 30000 give the line "Range: 0 ~ 30000".
            return add(new IntValue(entryPath(key), withRange(min, max), defaultValue, min, max));
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(new LongValue(entryPath(key), withRange(min, max), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(entryPath(key), withRange(min, max), defaultValue, min, max));
        }

        /** @throws IllegalStateException on unclosed tables */
        public ConfigSpec build() {
            // An open table would make later values' paths depend on builder state, so building is
            // refused.
            if (!path.isEmpty()) {
                throw new IllegalStateException("unclosed tables: " + path);
            }
            return new ConfigSpec(values, Collections.unmodifiableMap(tableComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> entryPath(String key) {
            // The copy is taken from the deque in push order, head first. For example, the path
            // "pregen" with key "radius" gives [pregen, radius].
            var p = new ArrayList<>(path);
            p.add(key);
            return List.copyOf(p);
        }

        private List<String> takeComment() {
            var c = comment;
            comment = List.of();
            return c;
        }

        private List<String> withRange(Object min, Object max) {
            var c = new ArrayList<>(takeComment());
            c.add("Range: " + min + " ~ " + max);
            return List.copyOf(c);
        }
    }

    /** A single, type-locked (at definition time) config value; {@link #get()} is the typed {@link Supplier}. */
    public static class ConfigValue<T> implements Supplier<T> {

        private final List<String> path;
        private final List<String> comment;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(List<String> path, List<String> comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Immutable key path (table segments + key). */
        public List<String> getPath() {
            return path;
        }

        List<String> comment() {
            return comment;
        }

        void set(T v) {
            this.value = v;
        }

        /** The parsed value if its TOML type fits the default's, else {@code null} meaning "reset to default". */
        @SuppressWarnings("unchecked")
        T accept(Object parsed) {
            // The check uses the default's runtime class, so a null default would throw an NPE
            // here.
            return defaultValue.getClass().isInstance(parsed) ? (T) parsed : null;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {

        BooleanValue(List<String> path, List<String> comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {

        private final int min;
        private final int max;

        IntValue(List<String> path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Integer accept(Object parsed) {
            // The parsed TOML integer is a Long, so the range is checked before narrowing; an
            // out-of-range number resets to the default instead of being wrapped.
            return parsed instanceof Long l && l >= min && l <= max ? (int) (long) l : null;
        }
    }

    public static final class LongValue extends ConfigValue<Long> {

        private final long min;
        private final long max;

        LongValue(List<String> path, List<String> comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Long accept(Object parsed) {
            // A TOML float is rejected here, even one with no fractional part.
            return parsed instanceof Long l && l >= min && l <= max ? l : null;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {

        private final double min;
        private final double max;

        DoubleValue(List<String> path, List<String> comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        Double accept(Object parsed) {
            final double d;
            if (parsed instanceof Double v) {
                d = v;
            } else if (parsed instanceof Long l) {
                d = l; // "20" where "20.0" was meant is still a number
            } else {
                return null;
            }
            // Out-of-range values reset to the default. NaN fails both comparisons, so it resets
            // too.
            return d >= min && d <= max ? d : null;
        }
    }
}
