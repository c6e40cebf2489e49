package dev.milemex.generatoraccelerator2.biome;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/**
 * Per-level cache of biome answers, keyed by {@code (quartX, quartY, quartZ)}.
 *
 * <p>A fixed, direct-mapped table of {@code Answer} records: each key hashes to
 * one slot, and a new answer overwrites whatever held that slot. Answers whose
 * search hit a possible tie are not cached. Only built for a plain
 * {@code MultiNoiseBiomeSource} or a source a registered predicate accepts.
 */
public final class BiomeAnswers {
	/**
	 * Compared against each cache's madeIn; any change to it makes every existing cache stale on
	 * its next of() call.
	 */
	private static volatile int epoch;

	/** Gate for this cache. */
	private static final HookTargets.Hook HOOK = HookTargets.hook("biomes.regionAnswers");

	/** Debug shadow verifier: on a sampled cache hit the answer is looked up again and compared. */
	private static final VerifyCounter VERIFY = new VerifyCounter("biomeAnswers");

	/** Every read that reached the cache. */
	public static final LongAdder ASKED = new LongAdder();

	/** Reads that had to run the lookup. */
	public static final LongAdder LOOKED_UP = new LongAdder();

	/** Misses whose answer wasn't cached. */
	public static final LongAdder UNSURE = new LongAdder();

	/**
	 * Copy-on-write so registrations may race with readers iterating in known() and ready()
	 * without locking.
	 */
	private static final List<Predicate<BiomeSource>> WRAPPERS = new CopyOnWriteArrayList<>();
	private static final List<BooleanSupplier> READY = new CopyOnWriteArrayList<>();
	/**
	 * One-way latch: once set it is never cleared, so checks registered later are not consulted.
	 */
	private static volatile boolean ready;

	public interface Kept {
		@Nullable
		BiomeAnswers ga2$biomeAnswers();

		void ga2$setBiomeAnswers(BiomeAnswers answers);
	}

	/**
	 * 65536 slots; each holds at most one answer, so two keys sharing a slot evict each other.
	 */
	private static final int SLOTS = 1 << 16;
	private static final int MASK = SLOTS - 1;

	private record Answer(long key, Holder<Biome> biome) {}

	@FunctionalInterface
	interface Lookup {
		Holder<Biome> at(int quartX, int quartY, int quartZ);
	}

	private final Lookup lookup;
	private final Answer[] table;
	private final int madeIn;

	BiomeAnswers(@Nullable Lookup lookup) {
		this.lookup = lookup;
		// No table when the source isn't known; of() then reports null but keeps this instance so
		// the decision isn't recomputed until the epoch changes.
		this.table = lookup == null ? null : new Answer[SLOTS];
		this.madeIn = epoch;
	}

	/** Drops every level's cache: bumps the epoch so each one is rebuilt on next use. */
	public static void forget() {
		epoch++;
	}

	/** Declare a source the cache may answer for. */
	public static void knownSource(Predicate<BiomeSource> source) {
		WRAPPERS.add(source);
	}

	/** Every check must pass, once, before the cache arms. */
	public static void requireReady(BooleanSupplier check) {
		READY.add(check);
	}

	/** Arms once the server has ticked and every registered check passes; stays armed after. */
	private static boolean ready(ServerLevel level) {
		if (ready) return true;
		// Tick count zero means the server hasn't ticked yet; the cache stays off until it has.
		if (level.getServer().getTickCount() <= 0) return false;
		for (var check : READY) if (!check.getAsBoolean()) return false;
		ready = true;
		return true;
	}

	/** Get this level's biome cache, or {@code null} when it doesn't apply to us. */
	@Nullable
	public static BiomeAnswers of(ServerLevel level) {
		// Every ServerLevel is expected to implement Kept; otherwise this cast throws
		// ClassCastException.
		BiomeAnswers.Kept holder = (BiomeAnswers.Kept) level;
		BiomeAnswers answers = holder.ga2$biomeAnswers();
		if (answers == null || answers.madeIn != epoch) {
			// Returns null without storing anything, so a disallowed hook or an unready server is
			// rechecked on every call.
			if (!HOOK.allowed() || !ready(level)) return null;
			answers = new BiomeAnswers(known(level.getChunkSource().getGenerator().getBiomeSource())
					? level::getUncachedNoiseBiome : null);
			holder.ga2$setBiomeAnswers(answers);
		}
		return answers.table == null ? null : answers;
	}

	private static boolean known(BiomeSource source) {
		// Exact class match: a subclass of MultiNoiseBiomeSource is only accepted through a
		// registered predicate.
		if (source.getClass() == MultiNoiseBiomeSource.class) return true;
		for (Predicate<BiomeSource> wrapper : WRAPPERS) {
			if (wrapper.test(source)) return true;
		}
		return false;
	}

	public Holder<Biome> get(int quartX, int quartY, int quartZ) {
		ASKED.increment();
		// The key is 16+24+24 bits, so a coordinate past that range can't key the
		// table — answer those few honestly rather than alias one cell into another.
		if (quartX != quartX << 8 >> 8 || quartZ != quartZ << 8 >> 8
				|| quartY != (short)quartY) {
			LOOKED_UP.increment();
			return lookup.at(quartX, quartY, quartZ);
		}
		// Example: quartX=1, quartZ=-1, quartY=2 gives 0x0000_01FF_FFFF_0002; X takes the top 24
		// bits, Z the middle 24, Y the low 16.
		long key = ((long)quartX << 40) | (((long)quartZ & 0xFF_FFFFL) << 16) | ((long)quartY & 0xFFFFL);
		// Fibonacci hash, folded to 32 bits; the low 16 bits pick the slot.
		int slot = (int)(key * 0x9E3779B97F4A7C15L ^ (key * 0x9E3779B97F4A7C15L >>> 32)) & MASK;
		Answer cached = table[slot];
		// Comparing the full key keeps a colliding slot from returning another cell's biome.
		if (cached != null && cached.key == key) {
			if (VERIFY.sample()) {
				Holder<Biome> live = lookup.at(quartX, quartY, quartZ);
				VERIFY.result(live == cached.biome,
						"quart " + quartX + " " + quartY + " " + quartZ, live, cached.biome);
			}
			return cached.biome;
		}
		LOOKED_UP.increment();
		SearchTies.Watch watch = SearchTies.start();
		Holder<Biome> biome;
		boolean sure;
		try {
			biome = lookup.at(quartX, quartY, quartZ);
		} finally {
			// In finally so the watch is closed even when the lookup throws; otherwise the thread
			// would stay marked as watching.
			sure = watch == null || SearchTies.end(watch);
		}
		// A null watch means an outer search owns this thread's watch, so this result's certainty
		// is unknown and it isn't stored.
		if (sure && watch != null) {
			table[slot] = new Answer(key, biome);
		} else {
			// A possible tie somewhere down the walk, or a watch already open on this
			// thread, so the answer isn't cached.
			UNSURE.increment();
		}
		return biome;
	}
}
