/*
 * Decides whether an aquifer cell's centre lies in YUNG's Frosted Caves biome, and if so turns
 * that cell's fluid into water. register checks the mod's handler code and binds the holder's
 * getters; it must succeed before apply, cells or holdsWithout are used. cells and holdsWithout
 * answer whole grids ahead of time, caching each centre's answer in a per-BiomeSource table, and
 * give up as soon as a biome lookup is not sure. apply answers one position and takes a
 * precomputed answer when one is given.
 */
package dev.milemex.generatoraccelerator2.compat.yungscavebiomes;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.biome.ClimateSearch;
import dev.milemex.generatoraccelerator2.biome.SearchTies;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.compat.Takeover;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public final class FrostedCaves {

	private FrostedCaves() {}

	private static final String HOLDER =
			"com.yungnickyoung.minecraft.yungscavebiomes.world.NoiseSamplerBiomeHolder";
	private static final String MODULE =
			"com.yungnickyoung.minecraft.yungscavebiomes.module.BiomeModule";

	private static final String HANDLER = "yungscavebiomes_noLavaAquifersInFrostedCaves";
	private static final String HANDLER_CODE = "3403e9103b07d7f7";

	/**
	 * Returned by cells when the holder has no registry, so callers can tell that case from null,
	 * which means the answers were not sure.
	 */
	public static final byte[] NO_STEP = new byte[0];

	/**
	 * One cached answer. The full packed position is stored because different positions share a
	 * slot, and a mismatching key counts as a miss.
	 */
	private record Answer(long key, boolean frosted) {}

	/**
	 * 65536 slots; a power of two, so slot can mask instead of taking a remainder.
	 */
	private static final int TABLE_SIZE = 1 << 16;

	/**
	 * Grid cells handed to holdsWithout: centre(i) is a packed BlockPos long, and water(i) marks
	 * cells that need no check.
	 */
	public interface Cells {

		int count();

		long centre(int i);

		boolean water(int i);
	}
	/**
	 * Weak keys let a table go once its BiomeSource is collected. Arrays are shared across threads
	 * without locks: entries are immutable records, so a reader sees null, an older entry or a
	 * complete one, and the key check rejects the wrong ones.
	 */
	private static final ConcurrentMap<BiomeSource, Answer[]> TABLES = new MapMaker().weakKeys()
			.makeMap();

	/**
	 * Outcome counts for cells: grids answered surely, grids given up, and holders without a
	 * registry.
	 */
	public static final LongAdder SURE = new LongAdder();
	public static final LongAdder UNSURE = new LongAdder();
	public static final LongAdder NO_REGISTRY = new LongAdder();

	/**
	 * Bound by register to the holder's getters and adapted to (Object)Object, which lets invoke
	 * call them with invokeExact.
	 */
	@Nullable
	private static MethodHandle biomeSource;
	@Nullable
	private static MethodHandle biomeRegistry;
	@Nullable
	private static MethodHandle climateSampler;
	@Nullable
	private static ResourceKey<Biome> frostedCaves;

	/**
	 * Written last in register, after the handles; volatile, so a thread that reads true also sees
	 * them.
	 */
	private static volatile boolean active;

	public static void register() {
		// Nothing to take over unless the mod's aquifer mixin is going to be cancelled.
		if (!Takeover.willCancel(YungsCaveBiomesMixins.AQUIFER)) {
			return;
		}
		String code = CodeShape.fingerprint(CodeShape.method(
				CodeShape.classNode(YungsCaveBiomesMixins.AQUIFER), HANDLER, null));
		// Handler code with any other fingerprint may do more than the biome check done here, so
		// the mod's handler stays.
		if (!code.equals(HANDLER_CODE)) {
			Ga2Log.get("Compat").info("YUNG's Cave Biomes Frosted Caves: unknown " + "handler " +
					"code ({}) -> " +
					"the mod's own handler kept", code);
			return;
		}
		Class<?> holder = Reflect.type(HOLDER);
		Class<?> module = Reflect.type(MODULE);
		// A failure partway can leave some handles set, but active stays false.
		try {
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			MethodType object = MethodType.methodType(Object.class, Object.class);
			biomeSource = lookup.findVirtual(holder, "getBiomeSource",
					MethodType.methodType(BiomeSource.class)).asType(object);
			biomeRegistry = lookup.findVirtual(holder, "getBiomeRegistry",
					MethodType.methodType(Registry.class)).asType(object);
			climateSampler = lookup.findVirtual(holder, "getClimateSampler",
					MethodType.methodType(Climate.Sampler.class)).asType(object);
			frostedCaves =
					(ResourceKey<Biome>) module.getField("FROSTED_CAVES").get(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Ga2Log.get("Compat")
					.warn("YUNG's Cave Biomes Frosted Caves: not readable ({}) -> the mod's own " +
							"handler kept", e.toString());
			return;
		}
		active = true;
		YungsCaveBiomesMixins.replaceFrosted();
		Ga2Log.get("Compat").info("YUNG's Cave Biomes Frosted Caves water -> done by GA2, " + "aquifer kept in its faster modes where the biomes are sure");
	}

	/**
	 * Copies the four biome-related properties from one holder to another through public get/set
	 * pairs, picking each setter by the getter's return type. A failure logs and stops, and
	 * properties already copied stay copied.
	 */
	public static void copyStep(Object from, Object to) {
		if (!active || from == null || to == null) {
			return;
		}
		try {
			for (String property : new String[] {
					"BiomeSource", "BiomeRegistry", "ClimateSampler", "WorldSeed"}) {
				Method get = from.getClass().getMethod("get" + property);
				Method set =
						to.getClass().getMethod("set" + property, get.getReturnType());
				set.invoke(to, get.invoke(from));
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			Ga2Log.get("Verify").warn("YUNG's Cave Biomes biome holder not copied ({})",
					e.toString());
		}
	}

	public static boolean active() {
		return active;
	}

	/**
	 * A known value of 0 or 1 is an answer worked out earlier; any negative value asks for a
	 * lookup here. A holder without a registry leaves the status as is, and a frosted cell keeps
	 * its fluid level but its block becomes water.
	 */
	public static Aquifer.FluidStatus apply(Object noiseChunk, int x, int y, int z,
											Aquifer.FluidStatus status, int known) {
		boolean frosted;
		if (known >= 0) {
			frosted = known == 1;
		} else {
			Object registry = invoke(biomeRegistry, noiseChunk);
			if (registry == null) {
				return status;
			}
			frosted = frosted((BiomeSource) invoke(biomeSource, noiseChunk),
					(Registry<?>) registry, (Climate.Sampler) invoke(climateSampler, noiseChunk),
					x, y, z);
		}
		return frosted ? new Aquifer.FluidStatus(status.fluidLevel(),
				Blocks.WATER.defaultBlockState()) : status;
	}

	/**
	 * Fills bits and locations for a sizeX by sizeY by sizeZ grid, with y outermost and x
	 * innermost, so cell (gx, gy, gz) is index gx + sizeX * (gz + sizeZ * gy); with sizeX 2 and
	 * sizeZ 3, cell (1, 1, 0) is 7. locations must hold at least that many entries and may be
	 * partly written when null is returned.
	 */
	@Nullable
	public static byte[] cells(Object noiseChunk, PositionalRandomFactory random, int minGridX,
							   int minGridY, int minGridZ, int sizeX, int sizeY, int sizeZ,
							   long[] locations) {
		Object registry = invoke(biomeRegistry, noiseChunk);
		if (registry == null) {
			NO_REGISTRY.increment();
			return NO_STEP;
		}
		if (!ClimateSearch.enabled()) {
			UNSURE.increment();
			return null;
		}
		BiomeSource source = (BiomeSource) invoke(biomeSource, noiseChunk);
		Climate.Sampler sampler = (Climate.Sampler) invoke(climateSampler, noiseChunk);
		// Created on first use for each BiomeSource; computeIfAbsent keeps it to one table per
		// source.
		Answer[] table = TABLES.computeIfAbsent(source, k -> new Answer[TABLE_SIZE]);
		byte[] bits = new byte[sizeX * sizeY * sizeZ];
		boolean sure = ClimateSearch.quietly(() -> {
			int i = 0;
            for (int gy = 0; gy < sizeY; gy++) {
                for (int gz = 0; gz < sizeZ; gz++) {
                    for (int gx = 0; gx < sizeX; gx++, i++) {
                        int cx = minGridX + gx;
                        int cy = minGridY + gy;
                        int cz = minGridZ + gz;
						// aquifer cell centre, placed with the same random the aquifer uses
                        RandomSource r = random.at(cx, cy, cz);
                        // The three draws must come in the order x, y, z to match the aquifer's
                        // random. With cx -2, x falls in -32 to -23; y runs from cy * 12 up to cy
                        // * 12 + 8.
                        int x = cx * 16 + r.nextInt(10);
                        int y = cy * 12 + r.nextInt(9);
                        int z = cz * 16 + r.nextInt(10);
                        long key = BlockPos.asLong(x, y, z);
                        locations[i] = key;
                        Answer a = table[slot(key)];
                        if (a != null && a.key == key) {
                            bits[i] = a.frosted ? (byte) 1 : (byte) 0;
                        } else {
                            Boolean frosted = sureLookup(source, (Registry<?>) registry, sampler,
									x, y, z);
                            if (frosted == null) {
                                // One unsure lookup makes the whole grid unsure.
                                return false;
                            }
                            table[slot(key)] = new Answer(key, frosted);
                            bits[i] = frosted ? (byte) 1 : (byte) 0;
                        }
                    }
                }
            }
            return true;
        });
		if (!sure) {
			UNSURE.increment();
			return null;
		}
		SURE.increment();
		return bits;
	}

	/**
	 * Outcome counts for holdsWithout: kept when the result holds without the handler, back
	 * otherwise.
	 */
	public static final LongAdder GPU_KEPT = new LongAdder();

	public static final LongAdder GPU_BACK = new LongAdder();

	/**
	 * True when no non-water cell centre is frosted, so the result stands without this handler.
	 * With no chunk or registry there is nothing to change, and true is returned. An unsure lookup
	 * or the first frosted cell gives false.
	 */
	public static boolean holdsWithout(@Nullable Object noiseChunk, Cells cells) {
		Object registry = noiseChunk != null ? invoke(biomeRegistry, noiseChunk) : null;
		if (registry == null) {
			GPU_KEPT.increment();
			return true;
		}
		if (!ClimateSearch.enabled()) {
			GPU_BACK.increment();
			return false;
		}
		BiomeSource source = (BiomeSource) invoke(biomeSource, noiseChunk);
		Climate.Sampler sampler = (Climate.Sampler) invoke(climateSampler, noiseChunk);
		Answer[] table = TABLES.computeIfAbsent(source, k -> new Answer[TABLE_SIZE]);
		boolean holds = ClimateSearch.quietly(() -> {
            for (int i = 0; i < cells.count(); i++) {
                if (cells.water(i)) {
                    continue;
                }
                long key = cells.centre(i);
                Answer a = table[slot(key)];
                boolean frosted;
                if (a != null && a.key == key) {
                    frosted = a.frosted;
                } else {
                    Boolean f = sureLookup(source, (Registry<?>) registry, sampler, BlockPos.getX(key),
							BlockPos.getY(key), BlockPos.getZ(key));
                    if (f == null) {
                        return false;
                    }
                    table[slot(key)] = new Answer(key, f);
                    frosted = f;
                }
                if (frosted) {
                    return false;
                }
            }
            return true;
        });
		(holds ? GPU_KEPT : GPU_BACK).increment();
		return holds;
	}

	/**
	 * Multiplies by a 64-bit odd constant to spread nearby positions, folds the high half into the
	 * low half, then keeps the low 16 bits, giving 0 to 65535.
	 */
	private static int slot(long key) {
		long hash = key * 0x9E3779B97F4A7C15L;
		return (int) (hash ^ (hash >>> 32)) & (TABLE_SIZE - 1);
	}

	/**
	 * Null when a watch cannot start or SearchTies.end reports the answer unsure. The finally
	 * block ends the watch even if the lookup throws.
	 */
	@Nullable
	private static Boolean sureLookup(BiomeSource source, Registry<?> registry,
									  Climate.Sampler sampler,
									  int x, int y, int z) {
		SearchTies.Watch watch = SearchTies.start();
		if (watch == null) {
			return null;
		}
		boolean frosted;
		boolean sure;
		try {
			frosted = frosted(source, registry, sampler, x, y, z);
		} finally {
			sure = SearchTies.end(watch);
		}
		return sure ? frosted : null;
	}

	/**
	 * Biomes are sampled at quarter positions, so block x -23 becomes -6. The key is compared by
	 * reference, which holds because Minecraft interns ResourceKey instances.
	 */
	private static boolean frosted(BiomeSource source, Registry<?> registry,
								   Climate.Sampler sampler,
								   int x, int y, int z) {
		Holder<Biome> biome = source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
				QuartPos.fromBlock(z), sampler);
		Optional<ResourceKey<Biome>> key = ((Registry<Biome>) registry).getResourceKey(biome.value());
		return key.isPresent() && key.get() == frostedCaves;
	}

	/**
	 * Throwables from the handle come back unchecked through Reflect.unchecked, so callers need no
	 * throws clause.
	 */
	private static Object invoke(MethodHandle h, Object noiseChunk) {
		try {
			return h.invokeExact(noiseChunk);
		} catch (Throwable t) {
			throw Reflect.unchecked(t);
		}
	}
}
