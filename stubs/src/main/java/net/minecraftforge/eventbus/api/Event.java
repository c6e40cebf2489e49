// Stand-in for Forge EventBus's Event: the base of every event posted on a Forge bus.
package net.minecraftforge.eventbus.api;

public class Event {
}
