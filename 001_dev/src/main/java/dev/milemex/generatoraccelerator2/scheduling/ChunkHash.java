/*
 * Builds the hash command and runs it. Both executing nodes of the Brigadier tree lead to hash();
 * the form without block ids passes an empty string, so no counters are made. hash() loads each
 * chunk of the square row by row, computes its word, logs it and folds it into the total while it
 * tallies any requested blocks. It then logs a summary line, sends the same line to the command
 * source, and returns the chunk count as the command result.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;

/**
 * {@code hash <chunkX> <chunkZ> <radius> [blocks]}: a generation fingerprint of the
 * {@code (2 * radius + 1)^2} chunk square centred on {@code [chunkX, chunkZ]}: one FNV-1a word per chunk
 * over every block state id of every section in Y,Z,X order, the words folded into one total.
 * The order is significant, so two runs producing the same total generated the same blocks.
 *
 * <p>When block ids follow the radius, the number of blocks of each named kind in the square is
 * reported as well.</p>
 */
public final class ChunkHash {
    private static final Logger LOGGER = Ga2Log.get("Bench");

    private ChunkHash() {
    }

    /**
     * The argument type limits radius to 0..64, so the largest square is 129 x 129 = 16641 chunks.
     * The blocks argument is greedy, so it takes the rest of the line, spaces included.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("hash")
                .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 64))
                .executes(ctx -> ChunkHash.hash(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "chunkX"),
                        IntegerArgumentType.getInteger(ctx, "chunkZ"),
                        IntegerArgumentType.getInteger(ctx, "radius"),
                        ""))
                .then(Commands.argument("blocks", StringArgumentType.greedyString())
                .executes(ctx -> ChunkHash.hash(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "chunkX"),
                        IntegerArgumentType.getInteger(ctx, "chunkZ"),
                        IntegerArgumentType.getInteger(ctx, "radius"),
                        StringArgumentType.getString(ctx, "blocks")))))));
    }

    private static int hash(final CommandSourceStack source, final int cx, final int cz, final int radius,
                            final String blocks) {
        final ServerLevel level = source.getLevel();
        final List<Block> kinds = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // Splits on runs of commas and spaces, so "minecraft:stone, dirt" gives two ids. Blank
        // pieces, such as the one before a leading separator, are skipped. An id listed twice gets
        // its own counter each time.
        for (final String id : blocks.split("[, ]+")) {
            if (!id.isBlank()) {
                kinds.add(BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)));
                names.add(id);
            }
        }
        final long[] counts = new long[kinds.size()];
        // Each chunk word folds in as total * 31 + h, which wraps on overflow. Because of this the
        // same chunk words in a different order give a different total.
        long total = 1;
        int n = 0;
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                // Getting a full chunk here may load or generate chunks that are not ready yet.
                final LevelChunk chunk = level.getChunk(x, z);
                // The FNV-1a 64-bit offset basis, used with the FNV prime below. It is reset for
                // every chunk, so each chunk's word does not depend on its neighbours.
                long h = 0xCBF29CE484222325L;
                for (final LevelChunkSection section : chunk.getSections()) {
                    // The loop runs y, then z, then x; changing the nesting changes every word
                    // even when the blocks are the same.
                    for (int y = 0; y < 16; y++) {
                        for (int zz = 0; zz < 16; zz++) {
                            for (int xx = 0; xx < 16; xx++) {
                                final BlockState state = section.getBlockState(xx, y, zz);
                                h = (h ^ Block.getId(state)) * 0x100000001B3L;
                                final Block b = state.getBlock();
                                // Every block is checked against every requested kind, so the cost
                                // grows with the number of ids given.
                                for (int k = 0; k < counts.length; k++) {
                                    if (b == kinds.get(k)) {
                                        counts[k]++;
                                    }
                                }
                            }
                        }
                    }
                }
                // One log line per chunk, so a differing total can be traced to the exact chunk
                // that differs.
                LOGGER.info("hash {} {} {} {}", level.dimension().identifier(), x, z, Long.toHexString(h));
                total = total * 31 + h;
                n++;
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (int k = 0; k < counts.length; k++) {
            // Counts appear in request order, for example "minecraft:stone 1234, dirt 56".
            sb.append(k == 0 ? "" : ", ").append(names.get(k)).append(' ').append(counts[k]);
        }
        final String line = "hash " + level.dimension().identifier() + " " + n + " chunks around "
                + cx + ", " + cz + ": " + Long.toHexString(total)
                + (counts.length > 0 ? "; " + sb : "");
        LOGGER.info("{}", line);
        source.sendSuccess(() -> Component.literal(line), false);
        // n is always (2 * radius + 1)^2; radius 2 gives 25.
        return n;
    }
}
