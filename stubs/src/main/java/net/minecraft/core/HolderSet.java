// Stand-in for Minecraft's HolderSet: only the members this project calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    /** Shared list-backed behaviour of Direct and Named. */
    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override public Stream<Holder<T>> stream() { return contents().stream(); }
        @Override public int size() { return contents().size(); }
        @Override public Holder<T> get(int index) { return contents().get(index); }
        @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }
    }

    /** Stand-in for HolderSet.Direct: a plain list of holders. */
    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;
        private java.util.Set<Holder<T>> contentsSet;

        Direct(List<Holder<T>> contents) { this.contents = contents; }

        @Override protected List<Holder<T>> contents() { return contents; }

        /** Asks a set of the contents, made on the first call. */
        @Override
        public boolean contains(Holder<T> holder) {
            if (contentsSet == null) contentsSet = java.util.Set.copyOf(contents);
            return contentsSet.contains(holder);
        }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** Stand-in for HolderSet.Named: the holders of a tag. */
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        /**
         * Starts bound to an empty list, so reading an unbound tag gives no holders here, where
         * Minecraft's Named throws IllegalStateException until bind is called; contains still goes
         * by the holder's tags, not this list.
         */
        private List<Holder<T>> contents = List.of();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public boolean contains(Holder<T> holder) { return holder.is(key); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
