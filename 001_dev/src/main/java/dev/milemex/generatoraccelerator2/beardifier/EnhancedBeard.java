/*
 * Turns the terrain adaptations of two mods, read by name through method handles, into plain
 * records, and evaluates or flattens them. `of` gets a per-kind `Access` from `access` and
 * converts each piece and junction through it. Each mod adaptation object is converted once and
 * cached, so pieces that share it also share one `Adaptation` instance. `density` and `factor` sum
 * the contributions at one block position. `Table` and `entries` pack the same data into int
 * arrays: call `entries` for every chunk before `Table.pack`, because `pack` writes only the
 * adaptations that `indexOf` has registered so far.
 */
package dev.milemex.generatoraccelerator2.beardifier;

import dev.milemex.generatoraccelerator2.Ga2Log;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.slf4j.Logger;

/**
 * The terrain adaptations of Yung's API or Integrated API in a chunk, recast as flat int arrays.
 * <p>
 * Neither mod is a compile-time dependency: {@link Access} reaches their classes through MethodHandles looked up by
 * name, and {@code of} answers null when they cannot be read, so the chunk is then generated on the CPU instead.
 *
 * @see Adaptation
 */
public final class EnhancedBeard {

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private EnhancedBeard() {
    }

    /**
     * Used by `access` and `of` to report why a kind or a chunk could not be converted.
     */
    private static final Logger LOGGER = Ga2Log.get("Beardifier");

    /**
     * Values of `Adaptation.overrideKind`, copied into header slot 8 of the packed table;
     * `OVERRIDE_NONE` also makes slot 9 hold -1.
     */
    public static final int OVERRIDE_NONE = 0;
    public static final int OVERRIDE_SOLIDIFY = 1;
    public static final int OVERRIDE_REPLACE = 2;

    public static volatile Function<ChunkPos, Chunk> testChunks = null;

    /**
     * Ints per adaptation header in the packed table, and ints per piece or junction entry.
     */
    public static final int TABLE_STRIDE = 10;
    /**
     * A chunk with 3 pieces and 2 junctions gives (3 + 2) * 8 = 40 ints from `entries`.
     */
    public static final int ENTRY_STRIDE = 8;

    /**
     * Bits of entry slot 7: an inverted junction gets 3, an inverted piece 2, and a piece without
     * adaptation 0.
     */
    public static final int FLAG_JUNCTION = 1;
    public static final int FLAG_INVERTED = 2;

    /** Packages of the mods' terrain adaptation classes. */
    private static final String YUNG_PKG = "com.yungnickyoung.minecraft.yungsapi.world.structure.terrainadaptation.";
    private static final String INT_PKG = "com.craisinlord.integrated_api.world.terrainadaptation.";

    /**
     * Selects which mod's classes `Access` reads and which formula `factor` applies; packed as 0
     * for YUNG and 1 for INTEGRATED in header slot 7.
     */
    public enum Kind {
        YUNG,
        INTEGRATED
    }

    /**
     * One terrain adaptation, converted by {@link Access} from the object the mod handed out.
     */
    public record Adaptation(Kind kind,
                              int size,
                              float[] kernel,
                              /** Yung's top and bottom density modifiers */
                              int topMod,
                              int bottomMod,
                              /** Integrated's carves and beards */
                              boolean carves,
                              boolean beards,
                              /** Integrated's inverted direction */
                              boolean inverted,
                              int overrideKind,
                              /** the BlockState an aquifer override replaces with, when overrideKind == OVERRIDE_REPLACE */
                              @Nullable BlockState overrideState) {

        /**
         * Integer half of the kernel edge: size 5 gives radius 2, so offsets -2..2 map to kernel
         * indices 0..4; size 4 also gives 2, so offsets run -2..1.
         */
        public int radius() {

            return size / 2;
        }

        /**
         * Compares the override state by reference, not `equals`, and ignores kernels and
         * modifiers; `of` uses it to require a single aquifer override per chunk.
         */
        boolean sameOverride(Adaptation other) {

            return overrideKind == other.overrideKind && overrideState == other.overrideState;
        }
    }

    /** A rigid piece's box and the adaptation already resolved for it (null == the API's shared NONE). */
    public record Piece(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, @Nullable Adaptation adaptation) {

    }

    /**
     * A jigsaw junction's source position and its adaptation.
     */
    public record Junction(int x, int groundY, int z, Adaptation adaptation) {

    }

    /**
     * Everything of one chunk: the rigid pieces, the jigsaw junctions, and the aquifer override shared by all of them.
     * Pieces whose adaptation is null are kept but contribute nothing.
     */
    public record Chunk(Kind kind, List<Piece> pieces, List<Junction> junctions, @Nullable Adaptation override) {

        /**
         * A piece whose adaptation is null still makes the chunk non-empty.
         */
        public boolean isEmpty() {

            return pieces.isEmpty() && junctions.isEmpty();
        }
    }

    /**
     * Approximate 1 / sqrt(n): a bit-level first guess refined by one Newton step.
     */
    static double invSqrt(double n) {

        final double half = 0.5 * n;
        // Reinterprets the double's bits as a long; subtracting half of them from the fixed
        // constant gives a rough first estimate.
        long bits = Double.doubleToRawLongBits(n);
        bits = 6910469410427058090L - (bits >> 1);
        n = Double.longBitsToDouble(bits);
        // One Newton-Raphson step, y * (1.5 - n/2 * y * y), so the result is close to but not
        // exactly 1 / sqrt(n).
        return n * (1.5 - half * n * n);
    }

    /**
     * The factor an adaptation contributes at offset (dx,dy,dz) from a piece or junction; 0 outside its kernel.
     *
     * @param yRel y relative to the piece's bottom, or to its top for inverted adaptations
     */
    public static double factor(Adaptation adapt, int dx, int dy, int dz, int yRel) {

        final int r = adapt.radius();
        // Shifts the signed offsets into kernel indices; any offset outside -r..size-r-1 returns 0
        // below.
        final int ix = dx + r;
        final int iy = dy + r;
        final int iz = dz + r;

        if (ix < 0 || ix >= adapt.size || iy < 0 || iy >= adapt.size || iz < 0 || iz >= adapt.size) {

            return 0.0D;
        }

        // Kernel layout is z outermost, x middle, y innermost. For size 5 and (ix, iy, iz) = (1,
        // 2, 3), the index is 3*25 + 1*5 + 2 = 82.
        final float kernelValue = adapt.kernel[iz * adapt.size * adapt.size + ix * adapt.size + iy];
        // Samples the block centre. Because yRel is an integer, yc is never 0, so distSq is at
        // least 0.25 and `invSqrt` never receives 0.
        final double yc = yRel + 0.5D;
        final double distSq = (double) dx * dx + yc * yc + (double) dz * dz;

        if (adapt.kind == Kind.YUNG) {

            // The magnitude is |yc| / (2 * sqrt(distSq / 2)). At dx = dz = 0 and yRel = 0: yc =
            // 0.5, distSq = 0.25, invSqrt(0.125) ≈ 2.828, so the value is ≈ 0.707. `topMod` scales
            // it when yRel >= 0 and `bottomMod` when yRel is below 0.
            double value = Math.abs(yc * invSqrt(distSq / 2.0D) / 2.0D);
            int mod = yc > 0.0D ? adapt.topMod : adapt.bottomMod;
            return value * kernelValue * mod;
        }

        // Integrated's value is signed: negative above the origin, positive below it
        double value = -yc * invSqrt(distSq / 2.0D) / 2.0D;

        // A positive value (at or below the origin) is beard. For example, yRel = -1 gives yc =
        // -0.5 and a value ≈ +0.707. It is dropped unless `beards` is set.
        if (value > 0.0D && !adapt.beards) {

            return 0.0D;
        }

        // A negative value (above the origin) is carving and is dropped unless `carves` is set.
        if (value < 0.0D && !adapt.carves) {

            return 0.0D;
        }

        return value * kernelValue;
    }

    /**
     * The sum of every rigid piece's and junction's factor at (x,y,z), pieces weighted 0.8 and junctions 0.4.
     * `marked`, when given, receives true if a piece or junction with an aquifer override made a non-zero contribution.
     */
    public static double density(Chunk chunk, int x, int y, int z, @Nullable boolean[] marked) {

        // Each piece and junction adds independently, so the order of the lists does not change
        // the sum apart from floating-point rounding.
        double sum = 0.0D;

        for (Piece piece : chunk.pieces) {

            Adaptation adapt = piece.adaptation;

            if (adapt == null) {

                continue;
            }

            // Gap from the coordinate to the box along each axis, 0 inside it. For minX 10 and
            // maxX 20: x = 7 gives 3, x = 15 gives 0 and x = 23 gives 3. Because these gaps are
            // never negative, pieces sample only the kernel half with index >= radius on x, y and
            // z.
            int qx = Math.max(0, Math.max(piece.minX - x, x - piece.maxX));
            int qy = Math.max(0, Math.max(piece.minY - y, y - piece.maxY));
            int qz = Math.max(0, Math.max(piece.minZ - z, z - piece.maxZ));
            // Counts up from the bottom, or down from the top when inverted. A non-inverted piece
            // at y below `minY` gets a negative yRel, so `bottomMod` applies for Yung or the beard
            // branch for Integrated.
            int yRel = adapt.inverted ? piece.maxY - y : y - piece.minY;
            double contrib = factor(adapt, qx, qy, qz, yRel) * 0.8D;
            sum += contrib;

            // Only `marked[0]` is set and it is never cleared here, so the caller resets it before
            // each call it wants to test.
            if (marked != null && contrib != 0.0D && adapt.overrideKind != OVERRIDE_NONE) {

                marked[0] = true;
            }
        }

        // Junctions use signed offsets from the source point, so the whole kernel applies. `dy`
        // serves as both the vertical offset and yRel.
        for (Junction junction : chunk.junctions) {

            Adaptation adapt = junction.adaptation;
            // inverted adaptations measure y downward from the ground
            int dx = x - junction.x;
            int dy = adapt.inverted ? junction.groundY - y : y - junction.groundY;
            int dz = z - junction.z;
            double contrib = factor(adapt, dx, dy, dz, dy) * 0.4D;
            sum += contrib;

            if (marked != null && contrib != 0.0D && adapt.overrideKind != OVERRIDE_NONE) {

                marked[0] = true;
            }
        }

        return sum;
    }

    /**
     * Packs each distinct adaptation once: ten header ints per adaptation, followed by all kernels as raw float bits
     * (so each header's kernel offset is known before packing).
     */
    public static final class Table {

        /**
         * Deduplicates by reference, not by record equality, so two equal-looking `Adaptation`
         * instances take two slots. `Access` caching keeps one instance per mod object.
         */
        private final Map<Adaptation, Integer> index = new IdentityHashMap<>();
        private final List<Adaptation> list = new ArrayList<>();
        /**
         * Running total of kernel floats of the registered adaptations, so `ints()` knows the
         * array length before `pack` runs.
         */
        private int floats;

        /**
         * Assigns ids 0, 1, 2 and so on in first-seen order; later calls for the same instance
         * return its existing id.
         */
        public int indexOf(Adaptation adapt) {

            Integer id = index.get(adapt);

            if (id == null) {

                id = list.size();
                index.put(adapt, id);
                list.add(adapt);
                floats += adapt.kernel.length;
            }

            return id;
        }

        public int ints() {

            // For two adaptations of size 3 and 5, this is 2 * 10 + 27 + 125 = 172 ints.
            return list.size() * TABLE_STRIDE + floats;
        }

        /**
         * @param overrideId id of an adaptation's aquifer override, asked only for adaptations that have one; the
         *        header holds -1 otherwise
         */
        public int[] pack(Function<Adaptation, Integer> overrideId) {

            // Writes only adaptations registered so far; an `indexOf` call after `pack` adds one
            // that this array lacks.
            int[] out = new int[ints()];
            // Kernels start after all headers. With the sizes 3 and 5 above, the first kernel
            // starts at 20 and the second at 47, and each header's slot 1 records that start.
            int off = list.size() * TABLE_STRIDE;

            for (int i = 0; i < list.size(); i++) {

                Adaptation adapt = list.get(i);
                int base = i * TABLE_STRIDE;
                out[base] = adapt.size;
                out[base + 1] = off;
                out[base + 2] = adapt.topMod;
                out[base + 3] = adapt.bottomMod;
                out[base + 4] = adapt.carves ? 1 : 0;
                out[base + 5] = adapt.beards ? 1 : 0;
                out[base + 6] = adapt.inverted ? 1 : 0;
                out[base + 7] = adapt.kind == Kind.YUNG ? 0 : 1;
                out[base + 8] = adapt.overrideKind;
                // Unboxes the caller's Integer, so a null from `overrideId` for an adaptation with
                // an override throws NullPointerException.
                out[base + 9] = adapt.overrideKind == OVERRIDE_NONE ? -1 : overrideId.apply(adapt);

                for (float f : adapt.kernel) {

                    // Raw bits let the floats share the int array; `Float.intBitsToFloat` recovers
                    // them exactly.
                    out[off++] = Float.floatToRawIntBits(f);
                }
            }

            return out;
        }
    }

    /**
     * The entries of one chunk: pieces first (minX,minY,minZ,maxX,maxY,maxZ, adaptation index, flags) and then each
     * junction (x,y,z,-,-,-, adaptation index, flags).
     */
    public static int[] entries(Chunk chunk, Table table) {

        // Slots 3 to 5 of each junction stay 0 from array initialisation.
        int[] out = new int[(chunk.pieces.size() + chunk.junctions.size()) * ENTRY_STRIDE];
        int offset = 0;

        for (Piece piece : chunk.pieces) {

            out[offset] = piece.minX;
            out[offset + 1] = piece.minY;
            out[offset + 2] = piece.minZ;
            out[offset + 3] = piece.maxX;
            out[offset + 4] = piece.maxY;
            out[offset + 5] = piece.maxZ;
            // Registers the adaptation in the table as a side effect; a piece without an
            // adaptation gets index -1.
            out[offset + 6] = piece.adaptation == null ? -1 : table.indexOf(piece.adaptation);
            out[offset + 7] = (piece.adaptation != null && piece.adaptation.inverted) ? FLAG_INVERTED : 0;
            offset += ENTRY_STRIDE;
        }

        for (Junction junction : chunk.junctions) {

            out[offset] = junction.x;
            out[offset + 1] = junction.groundY;
            out[offset + 2] = junction.z;
            out[offset + 6] = table.indexOf(junction.adaptation);
            out[offset + 7] = FLAG_JUNCTION | (junction.adaptation.inverted ? FLAG_INVERTED : 0);
            offset += ENTRY_STRIDE;
        }

        return out;
    }

    /**
     * Method handles for one mod's classes, all resolved in the constructor. Handles for the other
     * mod's members are null, and each method only calls handles of its own `kind`. Every handle
     * is adapted by `asType` to take an Object receiver, so the call sites use `invokeExact` with
     * the exact casts seen below.
     */
    private static final class Access {

        final Kind kind;
        final MethodHandle box;
        final MethodHandle adaptation;
        final MethodHandle rotation;
        final MethodHandle junction;
        final MethodHandle junctionAdaptation;
        final MethodHandle kernelSize;
        final MethodHandle kernel;
        /** Yung only */
        final MethodHandle bottomOffset;
        final MethodHandle padding;
        final MethodHandle padX;
        final MethodHandle padTop;
        final MethodHandle padBottom;
        final MethodHandle padZ;
        final MethodHandle topAction;
        final MethodHandle bottomAction;
        final MethodHandle modifier;
        final MethodHandle override;
        /** Integrated only */
        final MethodHandle carves;
        final MethodHandle beards;
        final MethodHandle direction;
        final MethodHandle inverted;

        /**
         * The API's shared NONE instance, compared by identity in `adaptation`.
         */
        final Object none;
        /**
         * Aquifer override classes, matched with `isInstance` to pick an `overrideKind`.
         */
        final Class<?> overrideNone;
        final Class<?> overrideSolidify;
        final Class<?> overrideReplace;
        final MethodHandle overrideState;

        /** Adaptations converted once and reused by every piece and junction pointing at them */
        final Map<Object, Adaptation> adaptations = new ConcurrentHashMap<>();
        /**
         * The NONE adaptation for junctions, built on first use by `noneAdaptation`.
         */
        private volatile Adaptation noneJunction;

        /**
         * Any missing class, method or field throws, and `access` catches it and marks the kind as
         * failed. Classes load with initialize = false, but reading `NONE` below does initialise
         * the adaptation class.
         */
        Access(Kind kind) throws ReflectiveOperationException {

            this.kind = kind;
            ClassLoader cl = EnhancedBeard.class.getClassLoader();
            // The public lookup reaches only public members.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            String pkg = kind == Kind.YUNG ? YUNG_PKG : INT_PKG;
            Class<?> rigid = Class.forName(pkg + "beardifier.EnhancedBeardifierRigid", false, cl);
            Class<?> junctionClass = Class.forName(pkg + "beardifier.EnhancedJigsawJunction", false, cl);
            // Yung's adaptation class sits in an `adaptations` subpackage, while Integrated's sits
            // directly in its package.
            Class<?> adapt = Class.forName(kind == Kind.YUNG ? pkg + "adaptations.EnhancedTerrainAdaptation"
                                                   : pkg + "EnhancedTerrainAdaptation", false, cl);

            this.box = lookup.unreflect(rigid.getMethod("pieceBoundingBox")).asType(MethodType.methodType(
                    BoundingBox.class,
                    Object.class
            ));
            this.adaptation = lookup.unreflect(rigid.getMethod("pieceTerrainAdaptation")).asType(MethodType.methodType(
                    Object.class,
                    Object.class
            ));
            this.rotation = kind == Kind.YUNG
                    ? lookup.unreflect(rigid.getMethod("rotation")).asType(MethodType.methodType(
                    Rotation.class,
                    Object.class
            ))
                    : null;
            this.junction = lookup.unreflect(junctionClass.getMethod("jigsawJunction")).asType(MethodType.methodType(
                    JigsawJunction.class,
                    Object.class
            ));
            this.junctionAdaptation = lookup.unreflect(junctionClass.getMethod(
                    "pieceTerrainAdaptation")).asType(MethodType.methodType(Object.class, Object.class));
            this.kernelSize = lookup.unreflect(adapt.getMethod("getKernelSize")).asType(MethodType.methodType(
                    int.class,
                    Object.class
            ));
            this.kernel = lookup.unreflect(adapt.getMethod("getKernel")).asType(MethodType.methodType(
                    float[].class,
                    Object.class
            ));
            // Reads the static `NONE` field, so a null receiver is passed to `get`.
            this.none = adapt.getField("NONE").get(null);

            if (kind == Kind.YUNG) {

                this.bottomOffset = lookup.unreflect(adapt.getMethod("getBottomOffset")).asType(MethodType.methodType(
                        double.class,
                        Object.class
                ));

                Class<?> padding = Class.forName(pkg + "adaptations.EnhancedTerrainAdaptation$Padding", false, cl);
                this.padding = lookup.unreflect(adapt.getMethod("getPadding")).asType(MethodType.methodType(
                        Object.class,
                        Object.class
                ));
                this.padX = lookup.unreflect(padding.getMethod("x")).asType(MethodType.methodType(
                        int.class,
                        Object.class
                ));
                this.padTop = lookup.unreflect(padding.getMethod("top")).asType(MethodType.methodType(
                        int.class,
                        Object.class
                ));
                this.padBottom = lookup.unreflect(padding.getMethod("bottom")).asType(MethodType.methodType(
                        int.class,
                        Object.class
                ));
                this.padZ = lookup.unreflect(padding.getMethod("z")).asType(MethodType.methodType(
                        int.class,
                        Object.class
                ));

                Class<?> action = Class.forName(pkg + "adaptations.EnhancedTerrainAdaptation$TerrainAction",
                        false,
                        cl
                );
                this.topAction = lookup.unreflect(adapt.getMethod("topAction")).asType(MethodType.methodType(
                        Object.class,
                        Object.class
                ));
                this.bottomAction = lookup.unreflect(adapt.getMethod("bottomAction")).asType(MethodType.methodType(
                        Object.class,
                        Object.class
                ));
                this.modifier = lookup.unreflect(action.getMethod("getDensityModifier")).asType(MethodType.methodType(
                        int.class,
                        Object.class
                ));
                this.override = lookup.unreflect(adapt.getMethod("getAquiferOverride")).asType(MethodType.methodType(
                        Object.class,
                        Object.class
                ));
                this.overrideNone = Class.forName(pkg + "aquiferoverride.NoneAquiferOverride", false, cl);
                this.overrideSolidify = Class.forName(pkg + "aquiferoverride.SolidifyAquiferOverride", false, cl);
                this.overrideReplace = Class.forName(pkg + "aquiferoverride.ReplaceAquiferOverride", false, cl);
                Class<?> overrideClass = Class.forName(pkg + "aquiferoverride.AquiferOverride", false, cl);
                // `getBlockState` takes a BlockState argument; `adaptation` passes null to it.
                this.overrideState = lookup.unreflect(overrideClass.getMethod("getBlockState", BlockState.class)).asType(MethodType.methodType(
                        BlockState.class,
                        Object.class,
                        BlockState.class
                ));

                this.carves = null;
                this.beards = null;
                this.direction = null;
                this.inverted = null;
            } else {

                this.bottomOffset = null;
                this.padding = null;
                this.padX = null;
                this.padTop = null;
                this.padBottom = null;
                this.padZ = null;
                this.topAction = null;
                this.bottomAction = null;
                this.modifier = null;
                this.override = null;
                this.overrideNone = null;
                this.overrideSolidify = null;
                this.overrideReplace = null;
                this.overrideState = null;

                this.carves = lookup.unreflect(adapt.getMethod("carves")).asType(MethodType.methodType(
                        boolean.class,
                        Object.class
                ));
                this.beards = lookup.unreflect(adapt.getMethod("beards")).asType(MethodType.methodType(
                        boolean.class,
                        Object.class
                ));

                // the direction enum tells whether the adaptation is inverted
                Class<?> dir = Class.forName(pkg + "TerrainAdaptationDirection", false, cl);
                this.direction = lookup.unreflect(adapt.getMethod("direction")).asType(MethodType.methodType(
                        Object.class,
                        Object.class
                ));
                this.inverted = lookup.unreflect(dir.getMethod("isInverted")).asType(MethodType.methodType(
                        boolean.class,
                        Object.class
                ));
            }
        }

        /**
         * @return the converted adaptation, or null when the API hands out its shared NONE instead.
         */
        @Nullable Adaptation adaptation(Object obj) throws Throwable {

            // Identity check: a piece whose mod adaptation is NONE keeps a null adaptation and
            // contributes nothing.
            if (obj == none) {

                return null;
            }

            // Cache keyed by the mod object, so each object is converted once.
            Adaptation result = adaptations.get(obj);

            if (result != null) {

                return result;
            }

            int size = (int)kernelSize.invokeExact(obj);
            // Copies the mod's array, so the converted kernel is independent of that array.
            float[] kernelArr = ((float[])kernel.invokeExact(obj)).clone();

            // The kernel must hold size³ floats (125 for size 5); this keeps the index computed in
            // `factor` in range.
            if (kernelArr.length != size * size * size) {

                throw new IllegalStateException("kernel of " + kernelArr.length + " floats for size " + size);
            }

            if (kind == Kind.YUNG) {

                int top = (int)modifier.invokeExact((Object)topAction.invokeExact(obj));
                int bottom = (int)modifier.invokeExact((Object)bottomAction.invokeExact(obj));
                Object ovr = (Object)override.invokeExact(obj);
                int overrideKind;
                BlockState state = null;

                // A null override counts as none. An unrecognised class throws, and `of` then
                // returns null for the chunk.
                if (ovr == null || overrideNone.isInstance(ovr)) {

                    overrideKind = OVERRIDE_NONE;
                } else if (overrideSolidify.isInstance(ovr)) {

                    overrideKind = OVERRIDE_SOLIDIFY;
                } else if (overrideReplace.isInstance(ovr)) {

                    overrideKind = OVERRIDE_REPLACE;
                    // The replacement state is read once with a null argument and stored for
                    // `sameOverride` and the packed header.
                    state = (BlockState)overrideState.invokeExact(ovr, (BlockState)null);
                } else {

                    throw new IllegalStateException("unknown aquifer override " + ovr.getClass().getName());
                }

                result = new Adaptation(Kind.YUNG,
                        size,
                        kernelArr,
                        top,
                        bottom,
                        false,
                        false,
                        false,
                        overrideKind,
                        state
                );
            } else {

                // Integrated adaptations carry no aquifer override and no density modifiers, so
                // those fields are fixed.
                boolean inv = (boolean)inverted.invokeExact((Object)direction.invokeExact(obj));
                result = new Adaptation(Kind.INTEGRATED,
                        size,
                        kernelArr,
                        0,
                        0,
                        (boolean)carves.invokeExact(obj),
                        (boolean)beards.invokeExact(obj),
                        inv,
                        OVERRIDE_NONE,
                        null
                );
            }

            adaptations.put(obj, result);
            return result;
        }

        /**
         * For Yung with an adaptation, the bounds are shifted and padded. Yung with NONE returns
         * the raw bounds and a null adaptation, and Integrated returns the raw bounds with its
         * adaptation, which may be null.
         */
        Piece piece(Object rigid) throws Throwable {

            BoundingBox bounds = (BoundingBox)box.invokeExact(rigid);
            Adaptation adapt = adaptation((Object)adaptation.invokeExact(rigid));

            if (kind == Kind.YUNG && adapt != null) {

                Object adaptObj = (Object)adaptation.invokeExact(rigid);
                Rotation rot = (Rotation)rotation.invokeExact(rigid);
                // shift by the bottom offset and grow by the padding, x and z padding swapped for rotated pieces
                bounds = bounds.moved(0, (int)(double)bottomOffset.invokeExact(adaptObj), 0);
                Object pad = (Object)padding.invokeExact(adaptObj);
                // EAST stays on the X axis for no rotation and for a half turn, but becomes SOUTH
                // for a clockwise quarter turn, which swaps the x and z padding.
                boolean alongX = rot.rotate(Direction.EAST).getAxis() == Direction.Axis.X;
                int px = alongX ? (int)padX.invokeExact(pad) : (int)padZ.invokeExact(pad);
                int pz = alongX ? (int)padZ.invokeExact(pad) : (int)padX.invokeExact(pad);
                // Grows both sides of each horizontal axis by the padding.
                bounds = bounds.inflatedBy(px, 0, pz);

                // Top padding raises only `maxY`, and bottom padding lowers only `minY`. For y
                // 60..70 with top 2 and bottom 3, the result is 57..72.
                int top = (int)padTop.invokeExact(pad);
                if (top != 0) {

                    bounds = new BoundingBox(bounds.minX(),
                            bounds.minY(),
                            bounds.minZ(),
                            bounds.maxX(),
                            bounds.maxY() + top,
                            bounds.maxZ()
                    );
                }

                int bottom = (int)padBottom.invokeExact(pad);
                if (bottom != 0) {

                    bounds = new BoundingBox(bounds.minX(),
                            bounds.minY() - bottom,
                            bounds.minZ(),
                            bounds.maxX(),
                            bounds.maxY(),
                            bounds.maxZ()
                    );
                }
            } else if (kind == Kind.YUNG) {

                return new Piece(bounds.minX(),
                        bounds.minY(),
                        bounds.minZ(),
                        bounds.maxX(),
                        bounds.maxY(),
                        bounds.maxZ(),
                        null
                );
            }

            return new Piece(bounds.minX(),
                    bounds.minY(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxY(),
                    bounds.maxZ(),
                    adapt
            );
        }

        Junction junction(Object obj) throws Throwable {

            // The junction source is read before the adaptation; the bottom offset below is taken
            // even when the adaptation is NONE.
            JigsawJunction jigsaw = (JigsawJunction)junction.invokeExact(obj);
            Object adaptObj = (Object)junctionAdaptation.invokeExact(obj);
            Adaptation adapt = adaptation(adaptObj);
            int groundY = jigsaw.getSourceGroundY();

            if (kind == Kind.YUNG) {

                // Yung's ground is shifted by the adaptation's bottom offset
                groundY += (int)(double)bottomOffset.invokeExact(adaptObj);
            }

            // Unlike pieces, a junction always carries a non-null adaptation, since `density` and
            // `entries` dereference it without a check.
            if (adapt == null) {

                adapt = noneAdaptation();
            }

            return new Junction(jigsaw.getSourceX(), groundY, jigsaw.getSourceZ(), adapt);
        }

        /** The API's shared NONE converted into an adaptation, for junctions that have none; built once */
        Adaptation noneAdaptation() throws Throwable {

            // Reads the volatile field once, so the check and the return use the same value.
            Adaptation result = noneJunction;
            if (result != null) {

                return result;
            }

            int size = (int)kernelSize.invokeExact(none);
            float[] kernelArr = ((float[])kernel.invokeExact(none)).clone();
            result = kind == Kind.YUNG
                    ? new Adaptation(Kind.YUNG,
                    size,
                    kernelArr,
                    (int)modifier.invokeExact((Object)topAction.invokeExact(none)),
                    (int)modifier.invokeExact((Object)bottomAction.invokeExact(none)),
                    false,
                    false,
                    false,
                    OVERRIDE_NONE,
                    null
            )
                    : new Adaptation(Kind.INTEGRATED,
                    size,
                    kernelArr,
                    0,
                    0,
                    (boolean)carves.invokeExact(none),
                    (boolean)beards.invokeExact(none),
                    (boolean)inverted.invokeExact((Object)direction.invokeExact(none)),
                    OVERRIDE_NONE,
                    null
            );

            // Published through the volatile field for later calls.
            noneJunction = result;
            return result;
        }
    }

    /**
     * Both maps are EnumMaps accessed only inside the synchronized `access`.
     */
    private static final Map<Kind, Access> ACCESS = new EnumMap<>(Kind.class);
    private static final Map<Kind, Boolean> FAILED = new EnumMap<>(Kind.class);

    private static synchronized @Nullable Access access(Kind kind) {

        Access acc = ACCESS.get(kind);

        // A recorded failure stops retries, so the warning is logged at most once per kind.
        if (acc == null && !FAILED.containsKey(kind)) {

            try {

                acc = new Access(kind);
                ACCESS.put(kind, acc);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {

                LOGGER.warn("{} terrain adaptation not readable ({}) -> chunks with its pieces stay on the CPU",
                        kind,
                        error.toString()
                );
                FAILED.put(kind, Boolean.TRUE);
            }
        }

        return acc;
    }

    /**
     * The chunk read from the mod's piece and junction iterators (which are rewound afterwards), or null when the
     * mod's classes cannot be read, reading any element fails, or the pieces and junctions carry different aquifer
     * overrides.
     */
    public static @Nullable Chunk of(Kind kind, @Nullable Object pieces, @Nullable Object junctions) {

        // When the kind cannot be read, the caller gets null without any iterator being consumed.
        Access acc = access(kind);

        if (acc == null) {

            return null;
        }

        try {

            List<Piece> ps = new ArrayList<>();
            List<Junction> js = new ArrayList<>();
            Adaptation override = null;

            // A null or non-Iterator argument contributes no pieces.
            if (pieces instanceof Iterator<?> pieceIt) {

                while (pieceIt.hasNext()) {

                    Piece piece = acc.piece(pieceIt.next());
                    ps.add(piece);

                    // The first override seen becomes the chunk's override. A later one passes
                    // only if `sameOverride` holds, and `override` then holds the last matching
                    // adaptation.
                    if (piece.adaptation != null && piece.adaptation.overrideKind != OVERRIDE_NONE) {

                        if (override != null && !override.sameOverride(piece.adaptation)) {

                            // Rewinds before returning so the mod's iterator can be walked again
                            // from its start.
                            rewind(pieceIt);
                            return null;
                        }

                        override = piece.adaptation;
                    }
                }

                rewind(pieceIt);
            }

            if (junctions instanceof Iterator<?> junctionIt) {

                while (junctionIt.hasNext()) {

                    Junction junction = acc.junction(junctionIt.next());
                    js.add(junction);

                    // Junction adaptations are never null because `junction` substitutes the NONE
                    // adaptation.
                    if (junction.adaptation.overrideKind != OVERRIDE_NONE) {

                        if (override != null && !override.sameOverride(junction.adaptation)) {

                            rewind(junctionIt);
                            return null;
                        }

                        override = junction.adaptation;
                    }
                }

                rewind(junctionIt);
            }

            return new Chunk(kind, ps, js, override);
        } catch (Throwable error) {

            LOGGER.warn("{} terrain adaptation not readable ({}) -> chunk on the CPU", kind, error.toString());
            return null;
        }
    }

    private static void rewind(Iterator<?> it) {

        // Only fastutil list iterators are rewound. `back(Integer.MAX_VALUE)` steps back as far as
        // possible, to the first element, and other iterators are left where they stopped.
        if (it instanceof ObjectListIterator<?> li) {

            li.back(Integer.MAX_VALUE);
        }
    }
}
