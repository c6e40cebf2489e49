/*
 * Gives the server chunk cache a ChunkyHolds built on first need: radius-0 Chunky tickets added on
 * the main thread are reported as asked, their removal as done, and each cache tick advances the
 * holds with the current cap. ChunkMapKeptSaveMixin reads these holds through ga2$chunkyHolds.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyHoldTickets;
import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyHolds;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks radius-0 Chunky tickets added and removed on the main thread in a
 * lazily created {@link ChunkyHolds}, and ticks those holds each server tick.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheHoldsMixin implements ChunkyHolds.Owner {
    @Shadow
    @Final
    private TicketStorage ticketStorage;
    @Shadow
    @Final
    public ChunkMap chunkMap;
    @Shadow
    @Final
    Thread mainThread;

    /**
     * Null until the first qualifying ticket is added; every reader must check for null.
     */
    @Unique
    private ChunkyHolds ga2$holds;

    @Inject(method = "addTicketWithRadius", at = @At("TAIL"))
    private void ga2$chunkyAsked(TicketType type, ChunkPos pos, int radius, CallbackInfo ci) {
        // Tickets of other radii, other types or added on other threads are ignored, so only
        // main-thread changes reach the holds.
        if (radius == 0 && ChunkyHolds.isChunky(type) && Thread.currentThread() == mainThread) {
            ga2$holds().asked(pos.x(), pos.z(), System.nanoTime());
        }
    }

    @Inject(method = "removeTicketWithRadius", at = @At("TAIL"))
    private void ga2$chunkyDone(TicketType type, ChunkPos pos, int radius, CallbackInfo ci) {
        // A removal before any addition finds no holds and is skipped rather than creating them.
        if (radius == 0 && ga2$holds != null && ChunkyHolds.isChunky(type) && Thread.currentThread() == mainThread) {
            ga2$holds.done(pos.x(), pos.z(), System.nanoTime());
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void ga2$tickHolds(BooleanSupplier hasTimeLeft, boolean tickChunks, CallbackInfo ci) {
        if (ga2$holds != null) {
            // The cap is read anew each tick, not only when the holds are built.
            ga2$holds.tick(System.nanoTime(), ChunkyHolds.cap());
        }
    }

    @Override
    public ChunkyHolds ga2$chunkyHolds() {
        return ga2$holds;
    }

    @Unique
    private ChunkyHolds ga2$holds() {
        if (ga2$holds == null) {
            // Built from this cache's ticket storage and chunk map, with the full-chunk radius and
            // the cap as read at creation time.
            ga2$holds = new ChunkyHolds(new ChunkyHoldTickets(ticketStorage, chunkMap),
                    ChunkLevel.RADIUS_AROUND_FULL_CHUNK, ChunkyHolds.cap());
        }
        return ga2$holds;
    }
}
