package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.gpu.Gpu;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Caches compiled OpenCL program binaries on disk. The binary of a program built from
 * source is stored, and later builds of the same source load it instead of compiling.
 * <p>
 * The binary is only portable to the exact platform and driver version that built it,
 * so the key absorbs both. An unusable binary (driver update, corrupt file) degrades to
 * a source build instead of failing, and entries age out by recency past
 * {@link #MAX_BYTES}.
 */
public final class ProgramCache {
	/**
	 * Whether source builds of several parts may run in separate worker processes.
	 */
	private static final boolean PROCESSES =
			Boolean.parseBoolean(System.getProperty("generatoraccelerator2.gpu.buildProcesses", "true"));

	/**
	 * How long a worker process may run before it is killed.
	 */
	private static final long PROCESS_TIMEOUT_S = 900;

	/**
	 * Cache quota, 256 MiB (256 << 20 = 268,435,456 bytes), measured over the .bin entries only.
	 */
	private static final long MAX_BYTES = 256L << 20;

	private ProgramCache() {}

	/** Compiled program, from cache when possible. Caller owns the handle. */
	public static long build(
			GpuDevice device, String source, String options,
			StringBuilder log
	) {
		final var dir = Gpu.dataDir().resolve("gpu-cache");
		// The key covers device identity, driver version, options and source, so any change to one
		// of them names a new file instead of overwriting the old one.
		final var key = key(device, source, options);
		final var bin = dir.resolve(key + ".bin");
		if (!Boolean.getBoolean("generatoraccelerator2.gpu.noBinaryCache") && Files.isRegularFile(bin))
			try {
				final var image = Files.readAllBytes(bin);
				final var program = device.cl.buildProgramFromBinary(device.context, device.info.device(),
						image, options, log);
				// Refreshing the timestamp on a hit keeps in-use entries at the front of trim's
				// recency order.
				touch(bin);
				return program;
			} catch (IOException | RuntimeException e) {
				// Stale toolchain, truncated write, or a driver that refuses the image: the
				// source is always authoritative, the cache is not.
				GpuDevice.LOGGER.info("cached program {} unusable ({}) -> rebuild from source",
						bin.getFileName(), e.getMessage());
			}

		// Build failures here propagate to the caller; only caching the result is best effort.
		final var program = device.cl.buildProgram(device.context, device.info.device(), source, options, log);
		try {
			final var image = device.cl.programBinary(program);
			// An empty binary is treated as a failed extraction, since storing it would only cause
			// a load failure and rebuild on the next hit.
			if (image.length > 0) {
				Files.createDirectories(dir);
				// Writing to a temp file in the same directory and then moving atomically means
				// readers never see a half-written .bin, and a crash leaves only a .tmp for sweep.
				final var tmp = Files.createTempFile(dir, key, ".tmp");
				Files.write(tmp, image);
				Files.move(tmp, bin, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
				// Trimming right after a write keeps the directory bounded even when entries are
				// only ever added.
				trim(dir);
			}
		} catch (IOException | RuntimeException e) {
			// Running uncached is still correct.
			GpuDevice.LOGGER.debug("program not cached", e);
		}
		return program;
	}

	/**
	 * Prepares the parts for {@link Parts#take}. When at least two parts are missing from
	 * the cache and there are at least three processors, each missing part is built in
	 * its own worker process.
	 */
	public static Parts start(
			GpuDevice device, List<String> parts, String options
	) {
		final var dir = Gpu.dataDir().resolve("gpu-cache");
		final var cacheOn = !Boolean.getBoolean("generatoraccelerator2.gpu.noBinaryCache");
		final var set = new Parts(device, dir, parts, options, cacheOn);
		int missing = 0;
		for (var i = 0; i < parts.size(); i++)
			missing += cacheOn && Files.isRegularFile(set.files[i]) ? 0 : 1;
		// Spawning costs more than it saves for a single missing part or on a machine with too few
		// cores to run workers beside this JVM.
		if (!PROCESSES || missing < 2
				|| Runtime.getRuntime().availableProcessors() < 3)
			return set;

		try {
			final var command = ClLoader.workerCommand(Gpu.dataDir().resolve("gpu-lib"));
			Files.createDirectories(dir);
			// A JVM that died between spawning a worker and reading its answer strands that
			// worker's scratch files. Only name shapes this class writes, only over a day
			// old, so a build in progress is never touched.
			sweep(dir);
			// One options file shared by every worker.
			final var optionFile = Files.createTempFile(dir, "options", ".txt");
			Files.writeString(optionFile, options, StandardCharsets.UTF_8);
			set.temps.add(optionFile);
			final var id = deviceId(device);
			for (var i = 0; i < parts.size(); i++) {
				// A cache hit needs no process.
				if (cacheOn && Files.isRegularFile(set.files[i]))
					continue;
				final var src = Files.createTempFile(dir, set.keys[i], ".cl");
				Files.writeString(src, parts.get(i), StandardCharsets.UTF_8);
				set.temps.add(src);
				// With the cache on, the worker writes straight to the final cache path, so its
				// output becomes a cache entry as well; with it off, the output is a scratch file
				// deleted with the others.
				final var out = cacheOn ? set.files[i]
						: Files.createTempFile(dir, set.keys[i], ".bin");
				if (!cacheOn)
					set.temps.add(out);
				final var log = Files.createTempFile(dir, set.keys[i], ".log");
				set.temps.add(log);
				set.outs[i] = out;
				set.logs[i] = log;
				// stdout and stderr both go to the part's log file.
				final var spawn = new ArrayList<>(command);
				// Argument order is device platform, device name, same-name index, options file,
				// source file, output file.
				spawn.addAll(List.of(id[0], id[1], id[2], optionFile.toString(), src.toString(), out.toString()));
				set.processes[i] = new ProcessBuilder(spawn)
						.redirectErrorStream(true).redirectOutput(log.toFile()).start();
			}
		} catch (IOException | RuntimeException e) {
			// Same authority order as the in-JVM path: a process that cannot give an answer
			// is indistinguishable from one that was never started.
			GpuDevice.LOGGER.info("build processes unavailable ({}) -> parts build here", e.toString());
			// Any part already spawned is killed and its outs entry stays unused; take falls back
			// to building here because processes[i] is now null.
			set.stopProcesses();
		}
		return set;
	}

	/**
	 * Deletes scratch files (sources, logs, temp and options files) older than a day.
	 */
	private static void sweep(Path dir) throws IOException {
		// Cutoff is now minus 86,400,000 ms, one day.
		final var cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
		try (var files = Files.list(dir)) {
			for (Path file : files.toList()) {
				var fileName = file.getFileName().toString();
				// Entries ending in .bin are never swept here; they are left to trim's size quota.
				if ((fileName.endsWith(".cl") || fileName.endsWith(".log") || fileName.endsWith(".tmp") || fileName.startsWith("options")) && modified(file) < cutoff)
					Files.deleteIfExists(file);
			}
		}
	}

	/**
	 * Platform name, device name and index, so a worker that never ran device selection
	 * resolves to the same device. The index counts earlier devices of the same name on
	 * the same platform only, so identical devices on one platform stay apart.
	 */
	private static String[] deviceId(GpuDevice device) {
		final var chosen = device.info;
		var sameName = 0;
		for (final var candidate : device.cl.devices(false)) {
			// Device handles are compared by identity; the count stops at the chosen device, so
			// for a second identical card the index is 1.
			if (candidate.device() == chosen.device())
				break;
			sameName += candidate.platformName().trim().equals(chosen.platformName().trim())
					&& candidate.name().trim().equals(chosen.name().trim()) ? 1 : 0;
		}
		return new String[]{chosen.platformName().trim(), chosen.name().trim(), Integer.toString(sameName)};
	}

	public static final class Parts {
		private final GpuDevice device;
		private final Path dir;
		private final List<String> sources;
		private final String options;
		private final boolean cache;
		final String[] keys;
		final Path[] files;
		private final Path[] outs;
		private final Path[] logs;
		private final Process[] processes;
		private final List<Path> temps = new ArrayList<>();
		private final long t0 = System.nanoTime();
		/**
		 * What happened to each part, for the boot log: read from the image cache
		 * ("cache"), from the output of a worker process ("process"), or built here
		 * ("here"). {@code readyMs} is when each one stopped being pending, in
		 * milliseconds since this handle was created.
		 */
		public final String[] how;
		public final double[] readyMs;

		Parts(GpuDevice device, Path dir, List<String> sources,
		      String options, boolean cache) {
			this.device = device;
			this.dir = dir;
			this.sources = sources;
			this.options = options;
			this.cache = cache;
			final var n = sources.size();
			this.keys = new String[n];
			this.files = new Path[n];
			this.outs = new Path[n];
			this.logs = new Path[n];
			this.processes = new Process[n];
			this.how = new String[n];
			this.readyMs = new double[n];
			for (var i = 0; i < n; i++) {
				this.keys[i] = key(device, sources.get(i), options);
				this.files[i] = dir.resolve(this.keys[i] + ".bin");
			}
		}

		public int size() { return sources.size(); }

		/**
		 * The program for part {@code i}, from its worker process when one ran, otherwise
		 * built here. Caller owns the handle.
		 */
		public long take(int i, StringBuilder log) {
			if (this.processes[i] != null) {
				final var process = this.processes[i];
				// Clearing the slot before waiting means a second take for the same part builds in
				// process, and done can tell when no worker remains.
				this.processes[i] = null;
				// Build a program straight out of the worker's image when it succeeded, fall
				// through to the in-process path when anything at all went wrong. The fallback
				// is the authority; the worker is an optimisation that must never be able to
				// cost a part.
				String failure = waitFor(process, i);
				if (failure == null) {
					try {
						final var built = this.device.cl.buildProgramFromBinary(this.device.context,
								this.device.info.device(), Files.readAllBytes(this.outs[i]), this.options, log);
						done(i, "process");
						// Only a cached worker output landed in the cache directory, so only then
						// can the quota have grown.
						if (this.cache)
							trimQuietly();
						return built;
					} catch (IOException | RuntimeException e) {
						failure = e.getMessage();
					}
				}
				GpuDevice.LOGGER.info("build process for part {} failed ({}) -> built here", i, failure);
			}
			// Checked before building, since the build itself fills the cache.
			final var warm = this.cache && Files.isRegularFile(this.files[i]);
			final var built = ProgramCache.build(this.device, this.sources.get(i), this.options, log);
			done(i, warm ? "cache" : "here");
			return built;
		}

		private String waitFor(Process process, int i) {
			String problem;
			try {
				// On timeout the result is still reported as a failure even if the output file
				// exists, since a killed worker may have left a partial image.
				if (!process.waitFor(PROCESS_TIMEOUT_S, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					return "no answer after " + PROCESS_TIMEOUT_S + " s";
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
				Thread.currentThread().interrupt();
				return "interrupted";
			}
			// A zero exit alone is not enough; the output file must also exist.
			if (process.exitValue() == 0 && Files.isRegularFile(this.outs[i]))
				return null;
			// The reason has to come from the one place the worker was told to write it:
			// its combined output.
			try {
				final var text = Files.readString(this.logs[i], StandardCharsets.UTF_8).strip();
				// Only the first three lines are kept, joined with " / ", to keep the boot log
				// line short.
				problem = text.isEmpty() ? "" : ": " + text.lines().limit(3).reduce((a, b) -> a + " / " + b).orElse("");
			} catch (IOException ignored) {
				problem = "";
			}
			return "exit " + process.exitValue() + problem;
		}

		/** Records how and when part {@code i} became ready. Once no worker process
		 * remains, nothing still reads the scratch files. */
		private void done(int i, String how) {
			this.how[i] = how;
			this.readyMs[i] = (System.nanoTime() - this.t0) / 1_000_000.0;
			// The last part leaving cleans up immediately.
			if (Arrays.stream(this.processes).allMatch(Objects::isNull))
				deleteTemps();
		}

		/**
		 * Kills the worker processes still running and deletes the scratch files.
		 */
		public void stopProcesses() {
			for (var i = 0; i < this.processes.length; i++)
				if (this.processes[i] != null) {
					this.processes[i].destroyForcibly();
					this.processes[i] = null;
				}
			deleteTemps();
		}

		private void deleteTemps() {
			for (final var temp : this.temps)
				try {
					Files.deleteIfExists(temp);
				} catch (IOException ignored) {
					// Best effort; old scratch files are swept on a later start.
				}
			this.temps.clear();
		}

		private void trimQuietly() {
			try {
				ProgramCache.trim(this.dir);
			} catch (IOException ignored) {
				// Trimming is best effort.
			}
		}
	}

	/** SHA-256 prefix naming the cache entry; the toolchain identity guards validity. */
	private static String key(
			GpuDevice device, String source, String options
	) {
		try {
			final var sha256 = MessageDigest.getInstance("SHA-256");
			final var info = device.info;
			sha256.update((info.name() + "\n" + info.vendor() + "\n" + info.version() + "\n" +
					info.driverVersion() + "\n" + info.platformName() + "\n" + options + "\n")
					.getBytes(StandardCharsets.UTF_8));
			sha256.update(source.getBytes(StandardCharsets.UTF_8));
			// Only the first 20 bytes of the 32-byte digest are used, giving a 40-character hex
			// name.
			return HexFormat.of().formatHex(sha256.digest(), 0, 20);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // SHA-256 is part of every conformant JRE
		}
	}

	/**
	 * Last-used, not last-built: a read pushes an entry to the back of the eviction queue
	 * so the programs in use outlive the ones built once.
	 */
	private static void touch(Path file) {
		try {
			Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
		} catch (IOException ignored) {
			// Best effort; files over the quota still get evicted, just a little early.
		}
	}

	private static void trim(Path dir) throws IOException {
		final List<Path> entries;
		try (var stream = Files.list(dir)) {
			// Sorted newest first, so the running total crosses MAX_BYTES on the oldest entries,
			// and those are the ones deleted.
			entries = stream.filter(path -> path.getFileName().toString().endsWith(".bin"))
					.sorted(Comparator.comparingLong(ProgramCache::modified).reversed())
					.toList();
		}
		long total = 0;
		for (final var entry : entries) {
			total += Files.size(entry);
			// Once over the limit, every later, older entry is deleted too, because the total
			// keeps growing.
			if (total > MAX_BYTES)
				Files.deleteIfExists(entry);
		}
	}

	private static long modified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException e) {
			// An unreadable timestamp counts as the epoch: it is evicted first in trim and counted
			// as older than the cutoff in sweep.
			return 0;
		}
	}
}
