// Stand-in for Minecraft's StructureTemplateManager: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();

    /** The template of the id, loaded once and then kept (an empty result is kept too). */
    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    /** No template sources (resources, the generated folder) are modeled, so none is found. */
    private Optional<StructureTemplate> tryLoad(Identifier id) {
        return Optional.empty();
    }
}
