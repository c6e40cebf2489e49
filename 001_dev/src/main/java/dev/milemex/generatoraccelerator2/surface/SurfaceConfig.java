/*
 * Defines the surface builder's boolean flags as a "surface" config section and resolves them at
 * runtime. The static block builds the spec and creates every value, and the getters read from it.
 * Each getter except enabled() returns its volatile override when one is set and reads the config
 * otherwise. All of them fall back to true when the spec is not loaded or reading throws.
 */
package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * The surface builder's flags (GA2's {@code surface} block).
 */
public final class SurfaceConfig {
	public static final ConfigSpec SPEC;
	public static final ConfigSpec.BooleanValue ENABLED;
	public static final ConfigSpec.BooleanValue COMPILE;
	public static final ConfigSpec.BooleanValue DEEP_BANDS;
	public static final ConfigSpec.BooleanValue SECTION_BULK;
	public static final ConfigSpec.BooleanValue BIOME_PROGRAMS;

	/**
	 * Overrides that take precedence over the config values when set.
	 */
	public static volatile Boolean compileOverride;
	/**
	 * A null override leaves the config value in effect; enabled() has no override.
	 */
	public static volatile Boolean deepBandsOverride;
	public static volatile Boolean sectionBulkOverride;
	public static volatile Boolean biomeProgramsOverride;

	static {
		ConfigSpec.Builder b = new ConfigSpec.Builder();
		// push and pop put the defined keys under "surface", and pop must come before build.
		b.push("surface");
		ENABLED = b.comment("Build chunk surfaces with GA2's surface builder (rule compiler, cached biome zoom, batched block access)",
				"instead of vanilla's. Output is identical.").define("enabled", true);
		COMPILE = b.comment("Compile surface rules to bytecode; when off, the rule IR is interpreted.").define("compile", true);
		DEEP_BANDS = b.comment("Below each column's preliminary surface, evaluate only the part of the rules that can apply there",
				"(bedrock and deepslate gradients for vanilla rules).").define("deepBands", true);
		SECTION_BULK = b.comment("Rewrite whole sections at once where the deep part of the rules gives one result for every block.").define("sectionBulk", true);
		BIOME_PROGRAMS = b.comment("Compile, per biome met, the rules with that biome's biome conditions answered (mod packs test the biome against",
				"dozens of conditions per block).").define("biomePrograms", true);
		b.pop();
		SPEC = b.build();
	}

	private SurfaceConfig() {
	}

	/**
	 * Returns fallback before the spec is loaded and when reading the value throws a
	 * RuntimeException, so callers never see an exception.
	 */
	private static boolean get(ConfigSpec.BooleanValue value, boolean fallback) {
		try {
			return SPEC.isLoaded() ? value.get() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public static boolean enabled() {
		return get(ENABLED, true);
	}

	public static boolean compile() {
		// The volatile field is read once into a local, so another thread setting it to null
		// between the check and the unboxing cannot cause a NullPointerException.
		Boolean o = compileOverride;
		return o != null ? o : get(COMPILE, true);
	}

	public static boolean deepBands() {
		Boolean o = deepBandsOverride;
		return o != null ? o : get(DEEP_BANDS, true);
	}

	public static boolean sectionBulk() {
		Boolean o = sectionBulkOverride;
		return o != null ? o : get(SECTION_BULK, true);
	}

	public static boolean biomePrograms() {
		Boolean o = biomeProgramsOverride;
		return o != null ? o : get(BIOME_PROGRAMS, true);
	}
}
