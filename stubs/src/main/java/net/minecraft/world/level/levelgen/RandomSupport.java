// Stand-in for Minecraft's RandomSupport: seed mixing helpers.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    public static final long GOLDEN_RATIO_64 = -7046029254386353131L;
    public static final long SILVER_RATIO_64 = 7640891576956012809L;
    private static final AtomicLong SEED_UNIQUIFIER = new AtomicLong(8682522807148012L);

    private RandomSupport() {
    }

    public static long mixStafford13(long seed) {
        seed = (seed ^ seed >>> 30) * -4658895280553007687L;
        seed = (seed ^ seed >>> 27) * -7723592293110705685L;
        return seed ^ seed >>> 31;
    }

    public static long generateUniqueSeed() {
        return SEED_UNIQUIFIER.updateAndGet(s -> s * 1181783497276652981L) ^ System.nanoTime();
    }

    public static Seed128bit upgradeSeedTo128bit(long seed) {
        long lo = seed ^ SILVER_RATIO_64;
        long hi = lo + GOLDEN_RATIO_64;
        return new Seed128bit(mixStafford13(lo), mixStafford13(hi));
    }

    public static Seed128bit seedFromHashOf(String name) {
        byte[] md5;
        try {
            md5 = java.security.MessageDigest.getInstance("MD5").digest(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(md5);
        return new Seed128bit(bytes.getLong(), bytes.getLong());
    }

    public record Seed128bit(long seedLo, long seedHi) {
    }
}
