package dev.milemex.generatoraccelerator2.gpu.surface;

import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.runtime.Lat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntConsumer;

import net.minecraft.world.level.ChunkPos;

/**
 * Collects surface requests into batches, runs them through the unpack, build,
 * pack and heights kernels on a pool of pinned slots, and completes each
 * request's future from the readback.
 */
public final class SurfaceBatches {

	public record Request(ChunkPos pos, long[][] storage, int[] meta, int[] tops, short[] window, int[] cpar,
			CompletableFuture<Result> future, long since) {}

	/**
	 * One chunk's packed sections: palette, per-entry counts, bit width, storage
	 * words and marks per section, plus the column heights. cpu means the chunk
	 * has to be redone on the CPU path.
	 */
	public record Result(
		boolean cpu,
		int[][] palettes,
		int[][] counts,
		int[] bits,
		long[][] storage,
		long[][] marks,
		int[] heights
	) {}

	public static final LongAdder CHUNKS = new LongAdder();
	public static final LongAdder BATCHES = new LongAdder();
	public static final LongAdder TO_CPU = new LongAdder();
	public static final Lat BATCH_LAT = new Lat();
	static final boolean PROFILE = Boolean.getBoolean("generatoraccelerator2.gpu.profile");
	public static final String[] KERNELS = {"sunpack", "sbuild", "spack", "sheights"};
	public static final LongAdder[] DEVICE_NANOS = {new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()};

	/** Maximum requests per batch. */
	private static final int CAP = 32;

	/** Stand-in for a missing section's storage. */
	private static final long[] ZERO_SECTION = new long[256];

	/** Maximum number of slots (batches in flight). */
	private static final int MAX_SLOTS = Math.max(1, Integer.getInteger("generatoraccelerator2.gpu.surfaceSlots", 4).intValue());

	private final ClApi cl;
	private final long context, queue;
	private final SurfaceSpec spec;
	private final int height;
	private final int nsec; // sections per column
	private final long kUnpack;
	private final long kBuild;
	private final long kPack;
	private final long kHeights;
	private final long perm;
	private final long od;
	private final long oi;
	private final long of;
	private final long table;
	private final Runnable wake;

	private final ConcurrentLinkedQueue<Request> incoming = new ConcurrentLinkedQueue<>();
	private final ArrayDeque<Request> pending = new ArrayDeque<>();
	private final ArrayDeque<Batch> inflight = new ArrayDeque<>();
	private final ArrayDeque<Slot> free = new ArrayDeque<>();
	private final List<Slot> all = new ArrayList<>();
	private final long hostQueue; // queue used for host-pinned buffers

	/** {@code pending.size()} as of the last pump, read by {@link #behind()}. */
	private volatile int waiting;

	/** Optional observer of each batch's size, called before the launch. */
	public IntConsumer spin;

	public SurfaceBatches(ClApi cl, long context, long queue, long hostQueue, long program, SurfaceSpec spec, int height, long perm, long od, long oi, long of, Runnable wake) {
		this.cl = cl;
		this.context = context;
		this.queue = queue;
		this.hostQueue = hostQueue;
		this.spec = spec;
		this.height = height;
		// Height is taken to be a multiple of 16; any remainder rows fall outside nsec.
		this.nsec = height / 16;
		this.kUnpack = cl.createKernel(program, "k_sunpack");
		this.kBuild = cl.createKernel(program, "k_sbuild");
		this.kPack = cl.createKernel(program, "k_spack");
		this.kHeights = cl.createKernel(program, "k_sheights");
		this.perm = perm;
		this.od = od;
		this.oi = oi;
		this.of = of;
		// The buffer is at least 16 bytes, so an empty table still yields a valid buffer.
		ByteBuffer t = ByteBuffer.allocateDirect(Math.max(16, spec.table.length * 4)).order(ByteOrder.nativeOrder());
		t.asIntBuffer().put(spec.table);
		this.table = cl.createBuffer(context, 4L, t);
		this.wake = wake;
	}

	/**
	 * Thread-safe: enqueue one chunk and hand back its result future. Only
	 * {@code incoming} is touched.
	 */
	public CompletableFuture<Result> submit(ChunkPos pos, long[][] storage, int[] meta, int[] tops, short[] window, int[] cpar) {
		CompletableFuture<Result> f = new CompletableFuture<>();
		incoming.add(new Request(pos, storage, meta, tops, window, cpar, f, System.nanoTime()));
		wake.run();
		return f;
	}

	/** Device buffers and their pinned host mirrors for one batch. */
	private final class Slot {
		final long inStore, inMeta, blk, blk0, tops, win, cpar, flag, sstore, smeta, smarks, stops;
		final ByteBuffer hStore, hMeta, hTops, hWin, hCpar, hFlag, hSstore, hSmeta, hSmarks, hStops;
		final List<long[]> pins = new ArrayList<>();
		final List<ByteBuffer> pinned = new ArrayList<>();

		Slot() {
			long rw = 1L;
			// Room for 32 chunks of 256 columns at 2 bytes per block: 32 * 256 * 2 = 8192 bytes
			// per unit of height.
			long blocks = 8192L * height;
			this.inStore = cl.createBuffer(context, 4L, 32L * nsec * 256L * 8L);
			this.inMeta = cl.createBuffer(context, 4L, 32L * nsec * 32L * 4L);
			this.blk = cl.createBuffer(context, rw, blocks * 2L);
			this.blk0 = cl.createBuffer(context, rw, blocks * 2L);
			this.tops = cl.createBuffer(context, 4L, 32768L);
			this.win = cl.createBuffer(context, 4L, 32L * spec.windowInts * 2L);
			this.cpar = cl.createBuffer(context, 4L, 1024L);
			this.flag = cl.createBuffer(context, rw, 128L);
			this.sstore = cl.createBuffer(context, 2L, 32L * nsec * 512L * 8L);
			this.smeta = cl.createBuffer(context, 2L, 32L * nsec * SurfaceSpec.SECTION_META * 4L);
			this.smarks = cl.createBuffer(context, 2L, 32L * nsec * 64L * 8L);
			this.stops = cl.createBuffer(context, 2L, 65536L);
			this.hStore = pin(32L * nsec * 256L * 8L);
			this.hMeta = pin(32L * nsec * 32L * 4L);
			this.hTops = pin(32768L);
			this.hWin = pin(32L * spec.windowInts * 2L);
			this.hCpar = pin(1024L);
			this.hFlag = pin(128L);
			this.hSstore = pin(32L * nsec * 512L * 8L);
			this.hSmeta = pin(32L * nsec * SurfaceSpec.SECTION_META * 4L);
			this.hSmarks = pin(32L * nsec * 64L * 8L);
			this.hStops = pin(65536L);
		}

		ByteBuffer pin(long bytes) {
			long[] m = new long[1];
			ByteBuffer b = cl.pinned(context, hostQueue, bytes, m);
			pins.add(m);
			pinned.add(b);
			return b;
		}

		void release() {
			for (long m : new long[]{inStore, inMeta, blk, blk0, tops, win, cpar, flag, sstore, smeta, smarks, stops}) cl.releaseMem(m);
			for (int i = 0; i < pins.size(); i++) cl.unpin(hostQueue, pins.get(i)[0], pinned.get(i));
		}
	}

	/** A launched batch: its slot, requests, final readback event, launch time and optional kernel events. */
	private record Batch(Slot slot, List<Request> reqs, long event, long launched, long[] kernels) {}

	/**
	 * One pump step: move incoming requests to pending, complete the finished
	 * prefix of the in-flight batches, then launch batches while slots allow.
	 * Returns nanoseconds until a waiting partial batch is due, or
	 * {@code Long.MAX_VALUE}.
	 */
	public long pump(long now) {
		Request r;
		while ((r = incoming.poll()) != null) pending.add(r);
		while (!inflight.isEmpty()) {
			Batch b = inflight.peek();
			int st = cl.eventStatus(b.event);
			// A negative status is an OpenCL error; it is thrown out of the pump rather than
			// attached to the batch's futures.
			if (st < 0) throw new IllegalStateException("surface batch failed: OpenCL status " + st);
			// Batches finish in launch order: a later batch that is already done still waits
			// behind an earlier one, so futures complete in submission order.
			if (st != 0) break; // not complete yet; keep completion in order
			inflight.poll();
			finish(b);
		}
		long wait = Long.MAX_VALUE;
		boolean launched = false;
		while (!pending.isEmpty()) {
			long age = now - pending.peek().since;
			// a partial batch waits up to 1 ms while other work is in flight
			if (pending.size() < CAP && age < 1000000L && !inflight.isEmpty()) {
				wait = Math.min(wait, 1000000L - age);
				break;
			}
			Slot s = free.poll();
			if (s == null) {
				// When all slots are busy, pending requests stay queued until a finished batch
				// returns its slot to free.
				if (all.size() >= MAX_SLOTS) break;
				s = new Slot();
				all.add(s);
			}
			List<Request> take = new ArrayList<>();
			while (!pending.isEmpty() && take.size() < CAP) take.add(pending.poll());
			launch(s, take);
			launched = true;
		}
		// One flush after all launches in this pump submits the queued work together.
		if (launched) cl.flush(queue);
		// Written last so behind() sees the backlog after this pump's launches.
		waiting = pending.size();
		return wait;
	}

	/** True when a full batch is already waiting. */
	public boolean behind() {
		return waiting >= CAP;
	}

	private void launch(Slot s, List<Request> reqs) {
		int n = reqs.size();
		pack(s, reqs);
		if (spin != null) spin.accept(n);
		// flip() sets each limit to what pack() wrote, so only the first n requests' bytes go to
		// the device; these writes must come after pack().
		rel(cl.write(queue, s.inStore, false, 0L, s.hStore.flip()));
		rel(cl.write(queue, s.inMeta, false, 0L, s.hMeta.flip()));
		rel(cl.write(queue, s.tops, false, 0L, s.hTops.flip()));
		rel(cl.write(queue, s.win, false, 0L, s.hWin.flip()));
		rel(cl.write(queue, s.cpar, false, 0L, s.hCpar.flip()));
		rel(cl.write(queue, s.flag, false, 0L, s.hFlag.flip()));
		int a = 0;
		cl.argMem(kUnpack, a++, s.inStore);
		cl.argMem(kUnpack, a++, s.inMeta);
		cl.argInt(kUnpack, a++, n);
		cl.argMem(kUnpack, a++, s.blk);
		cl.argMem(kUnpack, a, s.blk0);
		long[] kernels = PROFILE ? new long[KERNELS.length] : null;
		// Unpack runs one work item per block: 256 columns times height per chunk.
		kernel(kernels, 0, cl.launch(queue, kUnpack, n * 256L * height, 128L));
		a = 0;
		cl.argMem(kBuild, a++, perm);
		cl.argMem(kBuild, a++, od);
		cl.argMem(kBuild, a++, oi);
		cl.argMem(kBuild, a++, of);
		cl.argMem(kBuild, a++, of);
		cl.argInt(kBuild, a++, 0);
		cl.argInt(kBuild, a++, 0);
		cl.argInt(kBuild, a++, 1);
		cl.argInt(kBuild, a++, 1);
		cl.argMem(kBuild, a++, s.blk);
		cl.argMem(kBuild, a++, s.tops);
		cl.argMem(kBuild, a++, s.win);
		cl.argMem(kBuild, a++, s.cpar);
		cl.argMem(kBuild, a++, table);
		cl.argMem(kBuild, a++, s.flag);
		cl.argInt(kBuild, a, n);
		kernel(kernels, 1, cl.launch(queue, kBuild, n * 256L, 64L));
		a = 0;
		cl.argMem(kPack, a++, s.blk0);
		cl.argMem(kPack, a++, s.blk);
		cl.argMem(kPack, a++, s.inMeta);
		cl.argInt(kPack, a++, n);
		cl.argMem(kPack, a++, s.sstore);
		cl.argMem(kPack, a++, s.smeta);
		cl.argMem(kPack, a, s.smarks);
		// Pack runs one work item per column of each section: 256 per section across nsec
		// sections.
		kernel(kernels, 2, cl.launch(queue, kPack, (long) n * nsec * 256L, 256L));
		cl.argMem(kHeights, 0, s.blk);
		cl.argInt(kHeights, 1, n);
		cl.argMem(kHeights, 2, s.stops);
		kernel(kernels, 3, cl.launch(queue, kHeights, n * 256L, 64L));
		// Readback limits are sized to n requests, so a partial batch copies only its own part of
		// each output buffer.
		rel(cl.read(queue, s.flag, false, 0L, s.hFlag.clear().limit(n * 4)));
		rel(cl.read(queue, s.sstore, false, 0L, s.hSstore.clear().limit(n * nsec * 512 * 8)));
		rel(cl.read(queue, s.smeta, false, 0L, s.hSmeta.clear().limit(n * nsec * SurfaceSpec.SECTION_META * 4)));
		rel(cl.read(queue, s.smarks, false, 0L, s.hSmarks.clear().limit(n * nsec * 64 * 8)));
		// the last readback's event marks the whole batch as done
		long ev = cl.read(queue, s.stops, false, 0L, s.hStops.clear().limit(n * 512 * 4));
		cl.wakeOnComplete(ev);
		inflight.add(new Batch(s, reqs, ev, System.nanoTime(), kernels));
		BATCHES.increment();
	}

	/** Copy the requests' inputs into the slot's pinned host buffers. */
	private void pack(Slot s, List<Request> reqs) {
		s.hStore.clear();
		s.hMeta.clear();
		s.hTops.clear();
		s.hWin.clear();
		s.hCpar.clear();
		s.hFlag.clear();
		LongBuffer store = s.hStore.asLongBuffer();
		for (Request q : reqs) {
			for (int sec = 0; sec < nsec; sec++) {
				long[] w = q.storage()[sec];
				// Every request fills exactly nsec sections of 256 longs, so request k starts at k
				// * nsec * 256 longs whether or not a section is missing.
				store.put(w != null ? w : ZERO_SECTION);
			}
			for (int v : q.meta()) s.hMeta.putInt(v);
			for (int v : q.tops()) s.hTops.putInt(v);
			for (short v : q.window()) s.hWin.putShort(v);
			int[] cp = q.cpar();
			for (int v : cp) s.hCpar.putInt(v);
			// The flag word is reset to 0 for each request before the build kernel may set it.
			s.hFlag.putInt(0);
		}
		// The long view keeps its own position, so the byte position of hStore is set from it
		// (longs times 8); without this, flip() in launch would give a zero limit and write
		// nothing.
		s.hStore.position(store.position() << 3);
	}

	private void rel(long event) {
		cl.releaseEvent(event);
	}

	/** Keeps the kernel event for profiling, otherwise releases it. */
	private void kernel(long[] kernels, int i, long event) {
		if (kernels != null) kernels[i] = event;
		else rel(event);
	}

	private void finish(Batch b) {
		BATCH_LAT.since(b.launched);
		cl.releaseEvent(b.event);
		if (b.kernels != null) for (int i = 0; i < b.kernels.length; i++) {
			DEVICE_NANOS[i].add(cl.eventNanos(b.kernels[i]));
			rel(b.kernels[i]);
		}
		Slot s = b.slot;
		IntBuffer fl = s.hFlag.clear().asIntBuffer();
		LongBuffer st = s.hSstore.clear().asLongBuffer();
		IntBuffer me = s.hSmeta.clear().asIntBuffer();
		LongBuffer mk = s.hSmarks.clear().asLongBuffer();
		IntBuffer tp = s.hStops.clear().asIntBuffer();
		List<Result> results = new ArrayList<>(b.reqs.size());
		for (int i = 0; i < b.reqs.size(); i++) results.add(decode(fl, st, me, mk, tp, i));
		// The slot goes back to free before the futures complete, so a callback that submits and
		// pumps can reuse it; decode() has already copied everything out of the pinned buffers.
		free.add(s); // results are copied out, so the slot can be reused
		for (int i = 0; i < b.reqs.size(); i++) {
			CHUNKS.increment();
			b.reqs.get(i).future.complete(results.get(i));
		}
	}

	/**
	 * Read request {@code i}'s result out of the readback buffers. Per section
	 * the meta holds the palette size, the bit width, the palette at +2 and the
	 * counts at +2+256; a negative size or a nonzero flag sends the chunk to the
	 * CPU.
	 */
	private Result decode(IntBuffer fl, LongBuffer st, IntBuffer me, LongBuffer mk, IntBuffer tp, int i) {
		// Per-section meta stride: size, bit width, 256 palette entries and 256 counts, 2 + 256 +
		// 256 = 514 ints.
		int sm = SurfaceSpec.SECTION_META;
		boolean cpu = fl.get(i) != 0;

		int[][] pal = new int[nsec][];
		int[][] cnt = new int[nsec][];
		int[] bits = new int[nsec];
		long[][] store = new long[nsec][];
		long[][] marks = new long[nsec][];
		// Once the flag or a negative palette size marks the chunk for the CPU, the remaining
		// sections are left null and bits stay 0.
		for (int sec = 0; sec < nsec && !cpu; sec++) {
			int base = (i * nsec + sec) * sm;
			int size = me.get(base);
			// A palette size of 0 leaves the section's palette, counts, storage and marks null.
			if (size != 0) {
				if (size < 0) {
					cpu = true;
					break;
				}
				int bt = me.get(base + 1);
				bits[sec] = bt;
				pal[sec] = new int[size];
				cnt[sec] = new int[size];
				for (int p = 0; p < size; p++) {
					pal[sec][p] = me.get(base + 2 + p);
					cnt[sec][p] = me.get(base + 2 + 256 + p);
				}
				// Values do not span words: 64 / bt values fit per long. With bt = 5 that is 12
				// per word, and 4096 values need 342 words, within the 512 longs each section has
				// in sstore.
				int vpl = 64 / bt;
				int words = (4096 + vpl - 1) / vpl;
				store[sec] = new long[words];
				// Each section has a fixed stride of 512 longs in sstore and 64 longs in smarks,
				// whatever its bit width.
				st.get((i * nsec + sec) * 512, store[sec]);
				long[] m = new long[64];
				mk.get((i * nsec + sec) * 64, m);
				boolean any = false;
				for (long w : m) any |= w != 0L;
				// An all-zero marks array is reported as null.
				marks[sec] = any ? m : null;
			}
		}
		// Column heights are read even for a chunk sent to the CPU.
		int[] heights = new int[512];
		tp.get(i * 512, heights);
		if (cpu) TO_CPU.increment();
		return new Result(cpu, pal, cnt, bits, store, marks, heights);
	}

	/** Fail every incoming, pending and in-flight request with {@code e}. */
	public void failAll(Throwable e) {
		Request r;
		while ((r = incoming.poll()) != null) r.future.completeExceptionally(e);
		for (Request q : pending) q.future.completeExceptionally(e);
		pending.clear();
		// In-flight slots are not returned to free here; their device work may still be running.
		for (Batch b : inflight) for (Request q : b.reqs) q.future.completeExceptionally(e);
		inflight.clear();
	}

	/** Release the free slots, leaving in-flight ones live. */
	public void trim() {
		Slot s;
		while ((s = free.poll()) != null) {
			s.release();
			all.remove(s);
		}
	}

	public void close() {
		failAll(new IllegalStateException("GPU generation closed"));
		for (Slot s : all) s.release();
		all.clear();
		free.clear();
		for (long k : new long[]{
			kUnpack,
			kBuild,
			kPack,
			kHeights
		}) cl.releaseKernel(k);
		cl.releaseMem(table);
	}

}
