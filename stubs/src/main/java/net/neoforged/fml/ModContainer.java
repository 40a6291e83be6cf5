package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Stand-in for NeoForge's ModContainer: the mod's id, its mod bus, its configs and its extension
 * points. Configs live in the game directory's config/ folder.
 */
public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Path gameDirectory;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus, Path gameDirectory) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.gameDirectory = gameDirectory;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Loads config/&lt;fileName&gt;, creating it with the spec's defaults and comments when missing. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        Path file = gameDirectory.resolve("config").resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        spec.load(file);
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
