package dev.milemex.generatoraccelerator2.beardifier;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Reads Yung's extra piece and junction iterators off a Beardifier through method handles, so that none of Yung's
 * classes are referenced.
 */
public final class YungPieces {

    /**
     * Class name of Yung's API NoiseChunk mixin.
     */
    public static final String NOISE_CHUNK_MIXIN = "com.yungnickyoung.minecraft.yungsapi.mixin.NoiseChunkMixin";

    // Looked up once, from the class of the first Beardifier seen
    private static volatile MethodHandle pieces;
    private static volatile MethodHandle junctions;
    private static volatile boolean resolved;

    private YungPieces() {
    }

    /**
     * Whether a Beardifier carries no Yung piece or junction. True for anything that is not a Beardifier, false when
     * the iterators cannot be read.
     */
    public static boolean none(DensityFunctions.BeardifierOrMarker beardifier) {

        if (!(beardifier instanceof Beardifier beard)) {

            return true;
        }

        // The fast path skips the lock. resolve checks again under synchronization, so it runs
        // once.
        if (!resolved) {

            resolve(beard.getClass());
        }

        MethodHandle piecesHandle = pieces;
        MethodHandle junctionsHandle = junctions;

        if (piecesHandle == null || junctionsHandle == null) {

            // Unreadable iterators answer false, which treats the Beardifier as possibly holding
            // Yung pieces.
            return false;
        }

        try {

            return empty((Object) piecesHandle.invokeExact(beard)) && empty((Object) junctionsHandle.invokeExact(beard));
        } catch (Throwable t) {

            return false;
        }
    }

    private static boolean empty(Object iterator) {

        return iterator == null || (iterator instanceof Iterator<?> it && !it.hasNext());
    }

    private static synchronized void resolve(Class<?> beardifierClass) {

        if (resolved) {

            return;
        }

        try {

            // The handles are adapted to take a Beardifier and return Object, so invokeExact in
            // none() matches this exact type.
            MethodType type = MethodType.methodType(Object.class, Beardifier.class);
            pieces = MethodHandles.publicLookup()
                    .unreflect(beardifierClass.getMethod("yungsapi_getEnhancedPieceIterator"))
                    .asType(type);
            junctions = MethodHandles.publicLookup()
                    .unreflect(beardifierClass.getMethod("yungsapi_getEnhancedJunctionIterator"))
                    .asType(type);
        } catch (ReflectiveOperationException | RuntimeException e) {

            pieces = null;
            junctions = null;
        }

        // Set last, so a thread that sees resolved as true also sees both handles, which are
        // volatile writes made earlier.
        resolved = true;
    }
}
