package dev.milemex.generatoraccelerator2.beardifier;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.BeardifierChain;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Compatibility for mods that extend the Beardifier's compute, as mixin callbacks or a coremod.
 * {@link BeardifierChain} records those steps; this class resolves them into executable handles and
 * runs them in recorded order around the indexed sum: each step sees the running value and a
 * callback cancellation ends the chain. Known providers' piece and junction lists are only probed
 * for emptiness, never consumed.
 */
public final class BeardExtras {
	private BeardExtras() {
	}

	/** A known mixin and the accessors of its lists; {@code data == null} marks a boolean-only provider. */
	private record Provider(String mixin, String data, String pieces, String junctions) {
	}

	private static final List<Provider> PROVIDERS = List.of(
			new Provider("com.yungnickyoung.minecraft.yungsapi.mixin.BeardifierMixin",
					"com.yungnickyoung.minecraft.yungsapi.world.structure.terrainadaptation.beardifier"
							+ ".EnhancedBeardifierData",
					"yungsapi_getEnhancedPieceIterator", "yungsapi_getEnhancedJunctionIterator"),
			new Provider("com.craisinlord.integrated_api.mixins.structures.BeardifierMixin",
					"com.craisinlord.integrated_api.world.terrainadaptation.beardifier.EnhancedBeardifierData",
					"getEnhancedRigidIterator", "getEnhancedJunctionIterator"),
			new Provider("com.finndog.moogs_structures.mixins.terrainadaptation.BeardifierMixin",
					"com.finndog.moogs_structures.world.structures.terrainadaptation.beardifier"
							+ ".EnhancedBeardifierData",
				"moogs_structures_getEnhancedPieces", "moogs_structures_getEnhancedJunctions"),
			// Boolean-only provider: one no-arg method on the Beardifier reports that there is no
			// terrain adaptation data.
			new Provider("com.faboslav.villagesandpillages.common.mixin.BeardifierMixin", null,
					"villagesandpillages$hasNoTerrainAdaptationData", null));

	private record Lists(MethodHandle pieces, MethodHandle junctions) {
		/**
		 * A boolean-only provider reports "no data" directly; list providers count as none only
		 * when both lists are empty.
		 */
		boolean none(Beardifier b) throws Throwable {
			if (this.junctions == null) {
				return (boolean) this.pieces.invoke(b);
			}
			return empty(this.pieces.invoke(b)) && empty(this.junctions.invoke(b));
		}
	}

	private record Callback(MethodHandle handle, String owner, @Nullable Lists known) {
	}

	private static final class Chain {
		final MethodHandle tfField;
		final MethodHandle tfDensity;
		final Callback[] callbacks;
		final Lists[] outer;

		Chain(MethodHandle tfField, MethodHandle tfDensity, Callback[] callbacks, Lists[] outer) {
			this.tfField = tfField;
			this.tfDensity = tfDensity;
			this.callbacks = callbacks;
			this.outer = outer;
		}
	}

	private static volatile Chain chain;
	private static volatile boolean resolved;
	private static volatile MethodHandle inner;

	/** True iff the recorded chain could be resolved into runnable handles. */
	public static boolean ready() {
		return chain() != null;
	}

	/** True iff any foreign compute steps or outer mixins were recorded. */
	public static boolean present() {
		BeardifierChain.Recorded r = BeardifierChain.recorded();
		return r != null && (!r.steps().isEmpty() || !r.outer().isEmpty());
	}

	private static @Nullable Chain chain() {
		// Double-checked with volatile flags: resolve runs once, and a null result is cached too,
		// so a failure is never retried.
		if (!resolved) {
			synchronized (BeardExtras.class) {
				if (!resolved) {
					chain = resolve();
					resolved = true;
				}
			}
		}
		return chain;
	}

	private static @Nullable Chain resolve() {
		BeardifierChain.Recorded r = BeardifierChain.recorded();
		if (r == null || !r.understood()) {
			return null; // nothing recorded or not understood: vanilla
		}
		try {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			MethodHandle tfField = null;
			MethodHandle tfDensity = null;
			List<Callback> callbacks = new ArrayList<>();
			for (BeardifierChain.Step s : r.steps()) {
				if (s.kind() == BeardifierChain.Kind.COREMOD) {
					// Only the first getCustomDensity coremod step is bound; any further or
					// different coremod step makes the whole chain unrunnable.
					if (tfDensity == null && s.name().startsWith("getCustomDensity(")) {
						Field f = Beardifier.class.getDeclaredField("twilightforest_customStructureDensities");
						f.setAccessible(true);
						tfField = lookup.unreflectGetter(f);
						Class<?> hooks = Class.forName(s.owner().replace('/', '.'), true,
								BeardExtras.class.getClassLoader());
						tfDensity = MethodHandles.publicLookup().findStatic(hooks, "getCustomDensity",
								MethodType.methodType(double.class, double.class,
										DensityFunction.FunctionContext.class, ObjectListIterator.class));
					} else {
						return null; // an unknown coremod shape: not executable
					}
					continue;
				}
				Method m = Beardifier.class.getDeclaredMethod(s.name(),
						DensityFunction.FunctionContext.class, CallbackInfoReturnable.class);
				m.setAccessible(true);
				// known stays null for an unknown owner; such a callback always runs and blocks
				// culling.
				callbacks.add(new Callback(lookup.unreflect(m), s.owner(), lists(s.owner())));
			}
			Lists[] outer = new Lists[r.outer().size()];
			for (int i = 0; i < outer.length; i++) {
				outer[i] = lists(r.outer().get(i));
				if (outer[i] == null) {
					// A null outer array means "unverifiable"; plan and enhancedFor then never
					// report culling.
					outer = null; // an unknown outer mixin: its lists cannot be checked
					break;
				}
			}
			return new Chain(tfField, tfDensity, callbacks.toArray(new Callback[0]), outer);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			Ga2Log.get("Beardifier").warn("foreign compute steps not runnable by the piece index ({}) -> off",
					e.toString());
			return null;
		}
	}

	private static @Nullable Lists lists(String mixin) throws ReflectiveOperationException {
		for (Provider p : PROVIDERS) {
			// A data-backed provider also falls through to the second check and loads its data
			// class.
			if (p.mixin().equals(mixin) && p.data() == null) {
				// Boolean-only provider: find its merged method on the Beardifier by name suffix.
				for (Method m : Reflect.declaredMethods(Beardifier.class)) {
					if (m.getName().endsWith(p.pieces()) && m.getParameterCount() == 0
							&& m.getReturnType() == boolean.class) {
						m.setAccessible(true);
						return new Lists(MethodHandles.lookup().unreflect(m).asType(
								MethodType.methodType(boolean.class, Beardifier.class)), null);
					}
				}
				return null; // method not found: nothing verifiable
			}
			if (p.mixin().equals(mixin)) {
				// Class.forName with initialize=false, so the data class is not initialized just
				// to look up its accessors.
				Class<?> data = Class.forName(p.data(), false, BeardExtras.class.getClassLoader());
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				MethodHandle pieces = lookup.unreflect(data.getMethod(p.pieces()));
				MethodHandle junctions = lookup.unreflect(data.getMethod(p.junctions()));
				return new Lists(pieces.asType(MethodType.methodType(Object.class, Beardifier.class)),
						junctions.asType(MethodType.methodType(Object.class, Beardifier.class)));
			}
		}
		return null; // an unknown mixin
	}

	/** True for null, an exhausted iterator or an empty collection; iterators are only probed with
	 *  hasNext(), never consumed. */
	private static boolean empty(Object list) {
		if (list == null) {
			return true;
		}
		return list instanceof Iterator<?> it && !it.hasNext()
				|| list instanceof Collection<?> c && c.isEmpty();
	}

	/**
	 * A pre-resolved compute plan for one beardifier: which callbacks to run, whether the
	 * twilightforest density hook applies, and whether the result is the plain indexed sum.
	 */
	public static final class Plan {
		final Chain chain;
		final boolean[] call;
		final boolean tf;
		/** No extra contribution before the chain ends: the result is the indexed sum itself. */
		public final boolean vanilla;
		/** {@link #vanilla} and every outer list is empty. */
		public final boolean cullable;

		private Plan(Chain chain, boolean[] call, boolean tf, boolean vanilla, boolean cullable) {
			this.chain = chain;
			this.call = call;
			this.tf = tf;
			this.vanilla = vanilla;
			this.cullable = cullable;
		}

		public double apply(Beardifier beardifier, DensityFunction.FunctionContext context, double sum) {
			try {
				double v = sum;
				if (this.tf) {
					v = (double) this.chain.tfDensity.invoke(v, context,
							(ObjectListIterator<?>) this.chain.tfField.invoke(beardifier));
				}
				Callback[] callbacks = this.chain.callbacks;
				for (int i = 0; i < callbacks.length; i++) {
					if (!this.call[i]) {
						// A callback whose lists are empty ends the chain here, exactly as plan
						// assumed; later callbacks are skipped.
						return v; // empty lists: this callback ends the chain with the running value
					}
					// A fresh cancellable info per callback carries the running value in; only a
					// cancel replaces it.
					CallbackInfoReturnable<Double> cir = new CallbackInfoReturnable<>("compute", true, v);
					callbacks[i].handle().invoke(beardifier, context, cir);
					if (cir.isCancelled()) {
						return cir.getReturnValueD(); // cancelled: its return value wins
					}
				}
				return v;
			} catch (Throwable t) {
				throw Reflect.unchecked(t);
			}
		}
	}

	/** The plan for this beardifier, or null when no executable chain was resolved. */
	public static @Nullable Plan plan(Beardifier beardifier) {
		Chain c = chain();
		if (c == null) {
			return null;
		}
		try {
			boolean tf = false;
			boolean tfHasDensities = false;
			if (c.tfDensity != null) {
				Object list = c.tfField.invoke(beardifier);
				// tf is active whenever the field is non-null, even with an empty list, so the
				// hook still runs.
				tf = list != null;
				tfHasDensities = !empty(list);
			}
			boolean[] call = new boolean[c.callbacks.length];
			boolean extras = tfHasDensities;
			// Only callbacks before the first empty one can add extras; call[] still records every
			// callback.
			boolean ended = false; // the first callback with empty lists ends the chain
			for (int i = 0; i < call.length; i++) {
				Lists known = c.callbacks[i].known();
				boolean none = known != null && known.none(beardifier);
				call[i] = !none;
				if (!ended) {
					if (none) {
						ended = true;
					} else {
						extras = true;
					}
				}
			}
			// outerNone starts false when outer lists are unverifiable, so cullable stays false.
			boolean outerNone = c.outer != null;
			if (c.outer != null) {
				for (Lists l : c.outer) {
					if (!l.none(beardifier)) {
						outerNone = false;
					}
				}
			}
			boolean vanilla = !extras;
			return new Plan(c, call, tf, vanilla, vanilla && outerNone);
		} catch (Throwable t) {
			throw Reflect.unchecked(t);
		}
	}

	/** Runs the original compute body, through its renamed method when a mixin moved it. */
	public static double body(Beardifier beardifier, DensityFunction.FunctionContext context) {
		BeardifierChain.Recorded r = BeardifierChain.recorded();
		// When the recorded body is still compute, no mixin renamed it, so it is called directly.
		if (r == null || r.body().equals(BeardifierChain.computeName())) {
			return beardifier.compute(context);
		}
		try {
			// A race may resolve the handle twice; both results are equivalent.
			MethodHandle h = inner;
			if (h == null) {
				Method m = Beardifier.class.getDeclaredMethod(r.body(), DensityFunction.FunctionContext.class);
				m.setAccessible(true);
				h = MethodHandles.lookup().unreflect(m);
				inner = h;
			}
			return (double) h.invoke(beardifier, context);
		} catch (Throwable t) {
			throw Reflect.unchecked(t);
		}
	}

	/**
	 * The enhanced chunk to cull with, or null when culling cannot be proven safe. Only the first
	 * callback of the chain decides.
	 */
	public static @Nullable EnhancedBeard.Chunk enhancedFor(Beardifier beardifier, ChunkPos pos) {
		Function<ChunkPos, EnhancedBeard.Chunk> test = EnhancedBeard.testChunks;
		if (test != null) {
			return test.apply(pos); // test substitution
		}
		if (!MixinTargets.beardCullingAllowed()) {
			return null;
		}
		Chain c = chain();
		if (c == null || c.outer == null) {
			return null;
		}
		try {
			if (c.tfDensity != null && !empty(c.tfField.invoke(beardifier))) {
				return null; // twilightforest densities present
			}
			for (Lists l : c.outer) {
				if (!l.none(beardifier)) {
					return null;
				}
			}
			// Only the first callback decides: it either returns or bails out on the first pass
			// through the loop.
			for (Callback cb : c.callbacks) {
				Lists known = cb.known();
				if (known == null) {
					return null;
				}
				if (known.none(beardifier)) {
					return new EnhancedBeard.Chunk(EnhancedBeard.Kind.YUNG, List.of(), List.of(), null);
				}
				// Only the first two providers have a list shape EnhancedBeard understands; the
				// others disable culling.
				EnhancedBeard.Kind kind = cb.owner().equals(PROVIDERS.get(0).mixin()) ? EnhancedBeard.Kind.YUNG
						: cb.owner().equals(PROVIDERS.get(1).mixin()) ? EnhancedBeard.Kind.INTEGRATED : null;
				if (kind == null || known.junctions == null) {
					return null; // a provider without a usable list shape
				}
				return EnhancedBeard.of(kind, known.pieces.invoke(beardifier),
						known.junctions.invoke(beardifier));
			}
			return new EnhancedBeard.Chunk(EnhancedBeard.Kind.YUNG, List.of(), List.of(), null);
		} catch (Throwable t) {
			// Culling is skipped on any failure, because a wrong cull would change terrain.
			return null; // any reflective failure: no culling
		}
	}

	public static boolean cullable(Beardifier beardifier) {
		// With no foreign steps there is no plan; the plain fast path handles culling itself.
		if (!present()) {
			return false; // no foreign steps recorded
		}
		Plan p = plan(beardifier);
		return p != null && p.cullable;
	}
}
