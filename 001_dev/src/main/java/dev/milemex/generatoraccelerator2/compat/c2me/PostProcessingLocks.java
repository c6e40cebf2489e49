package dev.milemex.generatoraccelerator2.compat.c2me;

import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortListIterator;

import java.util.function.Supplier;

/**
 * Locks around a chunk's post-processing lists, so walks and copies of them do not meet
 * additions made from another thread.
 */
public final class PostProcessingLocks {

  /**
   * Only static members; never instantiated.
   */
  private PostProcessingLocks() {}

  /** A walk over {@code list} taken under {@code list}'s own lock. */
  public static ShortListIterator iterator(ShortList list, ShortListIterator walk) {
    // The list itself is the lock, so this walk excludes any other code that synchronizes on the
    // same list object.
    return new Locked(list, walk);
  }

  /** Takes every non-null list's lock, and runs {@code pack} with them all held. */
  public static <T> T pack(ShortList[] lists, Supplier<T> pack) {
    // Locks are taken in array order, so two callers passing the same array cannot deadlock
    // against each other.
    return pack(lists, 0, pack);
  }

  private static <T> T pack(ShortList[] lists, int from, Supplier<T> pack) {
    // Each non-null list adds one nested synchronized block and recursion level; null slots are
    // skipped without locking.
    for (int i = from; i < lists.length; i++) {
      var list = lists[i];
      if (list != null) synchronized (list) {
        // Returns out of the loop on the first non-null list; the recursive call takes the rest,
        // so every lock is held when pack runs. With no non-null lists, pack runs with no lock
        // held.
        return pack(lists, i + 1, pack);
      }
    }
    // Reached only after every later slot is null or already locked by an outer frame.
    return pack.get();
  }

  /** An iterator that only ever touches its list while holding that list's lock. */
  private static final class Locked implements ShortListIterator {

    private final ShortList list;
    private final ShortListIterator walk;

    Locked(ShortList list, ShortListIterator walk) {
      this.list = list;
      this.walk = walk;
    }

    /**
     * Each call locks on its own, so an addition from another thread can still land between two
     * calls; only single steps are exclusive.
     */
    @Override
    public boolean hasNext() {
      synchronized (list) {
        return walk.hasNext();
      }
    }

    @Override
    public short nextShort() {
      synchronized (list) {
        return walk.nextShort();
      }
    }

    @Override
    public boolean hasPrevious() {
      synchronized (list) {
        return walk.hasPrevious();
      }
    }

    @Override
    public short previousShort() {
      synchronized (list) {
        return walk.previousShort();
      }
    }

    @Override
    public int nextIndex() {
      synchronized (list) {
        return walk.nextIndex();
      }
    }

    @Override
    public int previousIndex() {
      synchronized (list) {
        return walk.previousIndex();
      }
    }

    @Override
    public void remove() {
      synchronized (list) {
        walk.remove();
      }
    }

    @Override
    public void set(short k) {
      synchronized (list) {
        walk.set(k);
      }
    }

    @Override
    public void add(short k) {
      synchronized (list) {
        walk.add(k);
      }
    }
  }
}
