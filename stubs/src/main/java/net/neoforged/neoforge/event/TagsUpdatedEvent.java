// Stand-in for NeoForge's TagsUpdatedEvent: tags were (re)loaded; this project reads nothing from it.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
