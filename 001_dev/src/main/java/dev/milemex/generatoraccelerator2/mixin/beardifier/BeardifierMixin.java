/*
 * Evaluates the beard density of a Beardifier from flat int arrays when BeardifierFastPath accepts
 * the instance, and defers to the vanilla body by returning NaN whenever it cannot. The
 * constructor inject picks a starting state. The first compute call resolves any extras plan, then
 * builds the arrays and moves to ACTIVE or OFF. Each later sample inside the affected box finds
 * its 4x8x4 block bucket and sums only the pieces and junctions whose precomputed reach overlaps
 * that bucket. It then adds test-chunk density and applies the extras plan.
 */
package dev.milemex.generatoraccelerator2.mixin.beardifier;

import dev.milemex.generatoraccelerator2.beardifier.BeardBounds;
import dev.milemex.generatoraccelerator2.beardifier.BeardExtras;
import dev.milemex.generatoraccelerator2.beardifier.BeardifierFastPath;
import dev.milemex.generatoraccelerator2.beardifier.EnhancedBeard;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Faster exact beard math for vanilla piece lists; anything unproven or unsafe stays vanilla. */
@Mixin(value = Beardifier.class, priority = 5000)
public abstract class BeardifierMixin {

	@Shadow
	@Final
	private List<Beardifier.Rigid> pieces;

	@Shadow
	@Final
	private List<JigsawJunction> junctions;

	@Shadow
	@Final
	@Nullable
	private BoundingBox affectedBox;

	/**
	 * The four states: OFF always defers to vanilla, UNBUILT builds arrays on the next compute,
	 * ACTIVE uses them, and EXTRAS_PENDING first resolves an extras plan and then becomes UNBUILT.
	 */
	@Unique
	private static final int GA2_OFF = 0;
	@Unique
	private static final int GA2_UNBUILT = 1;
	@Unique
	private static final int GA2_ACTIVE = 2;
	@Unique
	private static final int GA2_EXTRAS_PENDING = 3;

	/**
	 * Per stored piece: minX, maxX, minY, maxY, minZ, maxZ, ground Y (box minY plus
	 * groundLevelDelta) and adjustment code.
	 */
	@Unique
	private static final int GA2_PIECE_STRIDE = 8;

	@Unique
	private int ga2$state;
	@Unique
	private BeardExtras.Plan ga2$plan;

	@Unique
	private int ga2$pieceCount;
	@Unique
	private int[] ga2$pieces;
	/**
	 * Six ints per stored piece, inclusive min/max X, Y and Z that its contribution can reach, as
	 * filled by BeardBounds.piece; bucket selection tests overlap against these.
	 */
	@Unique
	private int[] ga2$pieceRanges;
	@Unique
	private int ga2$junctionCount;
	/**
	 * Three ints per junction: source X, source ground Y and source Z.
	 */
	@Unique
	private int[] ga2$junctions;
	@Unique
	private int[] ga2$junctionRanges;

	// Current 4x8x4 block bucket and the pieces/junctions whose ranges reach it.
	@Unique
	private boolean ga2$bucketValid;
	/**
	 * True when a bucket corner fails BeardBounds.sane, so every block in that bucket returns NaN.
	 */
	@Unique
	private boolean ga2$bucketVanilla;
	@Unique
	private int ga2$bucketX;
	@Unique
	private int ga2$bucketY;
	@Unique
	private int ga2$bucketZ;
	/**
	 * Indices of pieces reaching the current bucket, sized to the stored piece count so all of
	 * them fit.
	 */
	@Unique
	private int[] ga2$activePieces;
	@Unique
	private int ga2$activePieceCount;
	@Unique
	private int[] ga2$activeJunctions;
	@Unique
	private int ga2$activeJunctionCount;

	@Shadow
	private static double getBuryContribution(double dx, double dy, double dz) {
		throw new AssertionError();
	}

	@Shadow
	private static double getBeardContribution(int xa, int ya, int za, int y) {
		throw new AssertionError();
	}

	@Inject(method = "<init>", at = @At("TAIL"))
	private void ga2$init(List<Beardifier.Rigid> p, List<JigsawJunction> j, @Nullable BoundingBox box, CallbackInfo ci) {
		// enabledFor is checked first, so extras are considered only when the plain fast path is
		// refused.
		ga2$state = BeardifierFastPath.enabledFor(this)
				? GA2_UNBUILT
				: BeardifierFastPath.enabledWithExtras(this) ? GA2_EXTRAS_PENDING : GA2_OFF;
	}

	@Inject(method = "compute", at = @At("HEAD"), cancellable = true)
	private void ga2$compute(DensityFunction.FunctionContext ctx, CallbackInfoReturnable<Double> cir) {
		// Returning without setting a value lets the original compute body run.
		if (ga2$state == GA2_OFF || BeardifierFastPath.runningVanilla()) return;

		double d = ga2$fast(ctx);
		// Only NaN fails this self-comparison, so any real result, including 0.0, replaces the
		// vanilla value.
		if (d == d) { // NaN means "ask vanilla".
			if (BeardifierFastPath.sampleVerify()) {
				// Sampled verification runs the vanilla body and hands both values plus the block
				// position to the checker before the fast value is returned.
				double v = BeardifierFastPath.vanilla(() ->
						BeardExtras.body((Beardifier) (Object) this, ctx));
				BeardifierFastPath.verified(v, d, ctx.blockX() + "," + ctx.blockY() + "," + ctx.blockZ());
			}
			cir.setReturnValue(d);
		}
	}

	@Unique
	private double ga2$fast(DensityFunction.FunctionContext ctx) {
		if (ga2$state == GA2_EXTRAS_PENDING) {
			BeardExtras.Plan plan = BeardExtras.plan((Beardifier) (Object) this);
			// A null plan switches the instance off for good; a plan marked vanilla still enables
			// the fast path but adds no final step.
			if (plan == null) { ga2$state = GA2_OFF; return Double.NaN; }
			ga2$plan = plan.vanilla ? null : plan;
			ga2$state = GA2_UNBUILT;
		}
		if (ga2$state == GA2_UNBUILT) {
			ga2$build();
			// ga2$build leaves the state OFF when it fails, so this call and every later one defer
			// to vanilla.
			if (ga2$state != GA2_ACTIVE) return Double.NaN;
		}

		int x = ctx.blockX(), y = ctx.blockY(), z = ctx.blockZ();
		BoundingBox box = affectedBox;
		// Outside the affected box, or with no box, only test chunks contribute; without them the
		// sample goes to vanilla.
		if (box == null || !box.isInside(x, y, z)) {
			Function<ChunkPos, EnhancedBeard.Chunk> chunks = EnhancedBeard.testChunks;
			return chunks != null
					? EnhancedBeard.density(chunks.apply(new ChunkPos(x >> 4, z >> 4)), x, y, z, null)
					: Double.NaN;
		}

		// Re-select the active pieces and junctions when the 4x8x4 bucket changes.
		int bx = x >> 2, by = y >> 3, bz = z >> 2;
		// Shifts round down, so x = -5 gives bx = -2, the bucket covering blocks -8 to -5.
		if (!ga2$bucketValid || bx != ga2$bucketX || by != ga2$bucketY || bz != ga2$bucketZ) ga2$selectBucket(bx, by, bz);
		if (ga2$bucketVanilla) return Double.NaN;

		double d = 0.0;
		int[] piece = ga2$pieces, selected = ga2$activePieces;
		for (int i = 0, last = ga2$activePieceCount; i < last; i++) {
			int o = selected[i] * GA2_PIECE_STRIDE;
			int minX = piece[o], maxX = piece[o + 1], minY = piece[o + 2], maxY = piece[o + 3],
				minZ = piece[o + 4], maxZ = piece[o + 5], gmy = piece[o + 6], adj = piece[o + 7];
			// Distance outside the box on X, zero inside: minX 10, maxX 20, x 7 gives 3.
			int xa = Math.max(0, Math.max(minX - x, x - maxX));
			int za = Math.max(0, Math.max(minZ - z, z - maxZ));
			int groundDiff = y - gmy;
			switch (adj) {
				case BeardBounds.BURY -> d += getBuryContribution(xa, groundDiff / 2.0, za);
				case BeardBounds.BEARD_THIN -> d += getBeardContribution(xa, groundDiff, za, groundDiff) * 0.8;
				case BeardBounds.BEARD_BOX -> {
					int ya = Math.max(0, Math.max(gmy - y, y - maxY));
					d += getBeardContribution(xa, ya, za, groundDiff) * 0.8;
				}
				case BeardBounds.ENCAPSULATE -> {
					int ya = Math.max(0, Math.max(minY - y, y - maxY));
					d += getBuryContribution(xa / 2.0, ya / 2.0, za / 2.0) * 0.8;
				}
				// ga2$build stores only codes other than NONE and UNKNOWN, so any other value here
				// is a broken invariant.
				default -> throw new IllegalStateException("adjustment code " + adj);
			}
		}

		int[] jn = ga2$junctions, selectedJ = ga2$activeJunctions;
		for (int i = 0, last = ga2$activeJunctionCount; i < last; i++) {
			// Junctions add 0.4 of the beard term using offsets from the source point, with the
			// ground offset passed both as ya and as y.
			int o = selectedJ[i] * 3;
			int dy = y - jn[o + 1];
			d += getBeardContribution(x - jn[o], dy, z - jn[o + 2], dy) * 0.4;
		}
		Function<ChunkPos, EnhancedBeard.Chunk> chunks = EnhancedBeard.testChunks;
		if (chunks != null) d += EnhancedBeard.density(chunks.apply(new ChunkPos(x >> 4, z >> 4)), x, y, z, null);
		BeardExtras.Plan plan = ga2$plan;
		// The extras plan receives the fully summed density and its result is final.
		return plan != null ? plan.apply((Beardifier) (Object) this, ctx, d) : d;
	}

	@Unique
	private void ga2$build() {
		// Starting OFF means any early return below leaves the instance on the vanilla path.
		ga2$state = GA2_OFF;

		List<Beardifier.Rigid> pieces = this.pieces;
		List<JigsawJunction> junctions = this.junctions;
		int pieceCount = pieces.size(), junctionCount = junctions.size();
		// Arrays are sized for every piece, while n counts only those stored, so trailing slots
		// stay unused.
		int[] flat = new int[pieceCount * GA2_PIECE_STRIDE], ranges = new int[pieceCount * 6];
		int n = 0;
		boolean usable = true;
		for (Beardifier.Rigid p : pieces) {
			int code = BeardBounds.code(p.terrainAdjustment());
			// Pieces with no adjustment are skipped without making the instance unusable.
			if (code == BeardBounds.NONE) continue;
			BoundingBox c = p.box();
			int gmy = c.minY() + p.groundLevelDelta();
			// An unknown adjustment code or any coordinate that fails BeardBounds.sane makes the
			// instance unusable; the loop still finishes.
			if (code == BeardBounds.UNKNOWN || !BeardBounds.sane(c.minX()) || !BeardBounds.sane(c.maxX())
					|| !BeardBounds.sane(c.minY()) || !BeardBounds.sane(c.maxY())
					|| !BeardBounds.sane(c.minZ()) || !BeardBounds.sane(c.maxZ()) || !BeardBounds.sane(gmy)) {
				usable = false;
				continue;
			}
			int o = n * GA2_PIECE_STRIDE;
			flat[o] = c.minX(); flat[o + 1] = c.maxX();
			flat[o + 2] = c.minY(); flat[o + 3] = c.maxY();
			flat[o + 4] = c.minZ(); flat[o + 5] = c.maxZ();
			flat[o + 6] = gmy; flat[o + 7] = code;
			BeardBounds.piece(c, code, p.groundLevelDelta(), ranges, n * 6);
			n++;
		}

		int[] positions = new int[junctionCount * 3], junctionRanges = new int[junctionCount * 6];
		int jn = 0;
		for (JigsawJunction j : junctions) {
			if (!BeardBounds.sane(j.getSourceX()) || !BeardBounds.sane(j.getSourceGroundY())
					|| !BeardBounds.sane(j.getSourceZ())) {
				usable = false;
				continue;
			}
			positions[jn * 3] = j.getSourceX();
			positions[jn * 3 + 1] = j.getSourceGroundY();
			positions[jn * 3 + 2] = j.getSourceZ();
			BeardBounds.junction(j, junctionRanges, jn++ * 6);
		}

		// All-or-none: any unusable piece or junction leaves this instance on the vanilla path.
		if (!usable) return;
		// Fields are assigned only after both loops succeed, so a failed build leaves them unset.
		this.ga2$pieces = flat;
		this.ga2$pieceRanges = ranges;
		ga2$pieceCount = n;
		ga2$junctions = positions;
		ga2$junctionRanges = junctionRanges;
		ga2$junctionCount = jn;
		ga2$activePieces = new int[n];
		ga2$activeJunctions = new int[jn];
		// Clearing validity forces ga2$selectBucket on the first sample after a build.
		ga2$bucketValid = false;
		ga2$state = GA2_ACTIVE;
	}

	@Unique
	private void ga2$selectBucket(int bx, int by, int bz) {
		ga2$bucketX = bx;
		ga2$bucketY = by;
		ga2$bucketZ = bz;
		ga2$bucketValid = true;

		// Buckets with corners outside the sane range fall back to vanilla.
		int bounds0X = bx << 2, bounds0Y = by << 3, bounds0Z = bz << 2;
		// Corners are inclusive: bx = 3 spans X 12 to 15 and by = 2 spans Y 16 to 23.
		int bounds1X = bounds0X + 3, bounds1Y = bounds0Y + 7, bounds1Z = bounds0Z + 3;
		ga2$bucketVanilla = !BeardBounds.sane(bounds0X) || !BeardBounds.sane(bounds1X)
				|| !BeardBounds.sane(bounds0Y) || !BeardBounds.sane(bounds1Y)
				|| !BeardBounds.sane(bounds0Z) || !BeardBounds.sane(bounds1Z);

		int[] ranges = ga2$pieceRanges, active = ga2$activePieces;
		int count = 0, total = ga2$pieceCount;
		for (int i = 0; i < total; i++) {
			int o = i * 6;
			// Standard interval overlap on all three axes; a reach touching a bucket edge counts
			// as active.
			if (bounds1X >= ranges[o] && bounds0X <= ranges[o + 1]
					&& bounds1Y >= ranges[o + 2] && bounds0Y <= ranges[o + 3]
					&& bounds1Z >= ranges[o + 4] && bounds0Z <= ranges[o + 5]) active[count++] = i;
		}
		ga2$activePieceCount = count;

		// Junctions reuse the same overlap test against their own ranges.
		ranges = ga2$junctionRanges;
		active = ga2$activeJunctions;
		count = 0;
		total = ga2$junctionCount;
		for (int i = 0; i < total; i++) {
			int o = i * 6;
			if (bounds1X >= ranges[o] && bounds0X <= ranges[o + 1]
					&& bounds1Y >= ranges[o + 2] && bounds0Y <= ranges[o + 3]
					&& bounds1Z >= ranges[o + 4] && bounds0Z <= ranges[o + 5]) active[count++] = i;
		}
		ga2$activeJunctionCount = count;
	}
}
