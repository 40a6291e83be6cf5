package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

/**
 * The stand-in host's resource packs: every directory and jar on the class path, read for entries
 * under assets/.
 */
public final class ClassPathResourceManager implements ResourceManager {
    public static final ClassPathResourceManager INSTANCE = new ClassPathResourceManager();

    private ClassPathResourceManager() {
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        // Orders ids by their "namespace:path" text, whereas Minecraft's ResourceLocation compares
        // the path before the namespace.
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile).forEach(file -> add(found, path, filter,
                                root.relativize(file).toString().replace(File.separatorChar, '/'),
                                new Resource(() -> Files.newInputStream(file))));
                    }
                } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                    try (ZipFile jar = new ZipFile(root.toFile())) {
                        for (ZipEntry zipEntry : java.util.Collections.list(jar.entries())) {
                            add(found, path, filter, zipEntry.getName(), new Resource(() -> {
                                ZipFile reopened = new ZipFile(root.toFile());
                                return new java.io.FilterInputStream(reopened.getInputStream(reopened.getEntry(zipEntry.getName()))) {
                                    @Override
                                    public void close() throws IOException {
                                        super.close();
                                        reopened.close();
                                    }
                                };
                            }));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    private static void add(Map<ResourceLocation, Resource> found, String path, Predicate<ResourceLocation> filter,
                            String name, Resource resource) {
        // assets/<namespace>/<path>/...
        String[] parts = name.split("/", 3);
        if (parts.length < 3 || !parts[0].equals("assets") || !parts[2].startsWith(path + "/")) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]);
        // The first class-path entry to hold an id keeps it, unlike Minecraft, where the copy from
        // the pack loaded last overrides earlier ones.
        if (filter.test(id)) found.putIfAbsent(id, resource);
    }
}
