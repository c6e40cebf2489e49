package dev.milemex.generatoraccelerator2.scheduling;

import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One step call, read from the chunk task that made it. */
public record StepCall(ChunkStatus status, Executor executor, ServerLevel level,
					   ChunkGenerator generator, StructureTemplateManager templates,
					   ThreadedLevelLightEngine lightEngine,
					   Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunk,
					   List<ChunkAccess> neighbors, ChunkAccess chunk,
					   Supplier<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> vanilla) {
	/**
	 * One-element arrays let runInline save and restore the slot in place, so nested inline calls
	 * on one thread each see their own call.
	 */
	private static final ThreadLocal<StepCall[]> CURRENT = ThreadLocal.withInitial(() -> new StepCall[1]);
	private static final ThreadLocal<Object[]> ASYNC = ThreadLocal.withInitial(() -> new Object[1]);

	/** The neighbours as a worldgen region. */
	public WorldGenRegion region(int writeRadius) {
		return new WorldGenRegion(this.level, this.neighbors, this.status, writeRadius);
	}

	/** The untouched step body, resolved to its chunk. */
	public CompletableFuture<ChunkAccess> runVanilla() {
		return this.vanilla.get().thenApply(StepCall::chunk);
	}

	/** The same step, run inside this call on the current thread. A body that
	 * hands its chunk off settles through {@link #async} instead. */
	public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> runInline() {
		final StepCall[] current = CURRENT.get();
		final Object[] async = ASYNC.get();
		// Saved so a runInline nested inside another step body restores the outer call and its
		// async future on return.
		final StepCall previousCall = current[0];
		final Object previousAsync = async[0];

		current[0] = this;
		// Cleared so a future declared by an outer body is not mistaken for this body's result.
		async[0] = null;

		try {
			final CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> done = this.vanilla.get();
			// The body may have called async during vanilla.get(); if so that future, not the
			// returned one, settles the step.
			@SuppressWarnings("unchecked")
			final CompletableFuture<ChunkAccess> moved = (CompletableFuture<ChunkAccess>) async[0];

			return moved != null ? StepCall.result(moved) : done;
		} finally {
			current[0] = previousCall;
			async[0] = previousAsync;
		}
	}

	/** A finished step body as the future the chunk holder takes. Its chunk
	 * becomes the step's result. */
	public static CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> result(
			CompletableFuture<ChunkAccess> future) {
		return future.thenApply(Either::left);
	}

	/** @return the step currently running on this thread, if any. */
	public static @Nullable StepCall current() {
		return CURRENT.get()[0];
	}

	/** Declares that the step body running right now settles from elsewhere
	 * and that future is its result. */
	public static void async(CompletableFuture<ChunkAccess> future) {
		ASYNC.get()[0] = future;
	}

	/**
	 * A failed step turns into an exception, so runVanilla's future completes exceptionally
	 * instead of yielding a failure value.
	 */
	private static ChunkAccess chunk(Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result) {
		return result.map(c -> c, failure -> {
			throw new IllegalStateException("chunk step failed: " + failure);
		});
	}
}
