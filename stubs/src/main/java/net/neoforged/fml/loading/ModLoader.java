package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The stand-in loader's FML part, on the client: reads each META-INF/neoforge.mods.toml, marks its
 * mods, their required dependencies and the chosen optional ones as loaded, registers the classes
 * marked @EventBusSubscriber for the client mod bus on that bus and constructs the @Mod classes.
 * Classes are picked from their bytes, so no class is loaded that is not used.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private ModLoader() {
    }

    public static List<ModContainer> load(Path gameDirectory, Set<String> optionalModsPresent) {
        List<ModsToml> files = ModsToml.all();
        Set<String> loaded = new HashSet<>();
        for (ModsToml mods : files) {
            loaded.addAll(mods.modIds());
            // Required dependencies count as loaded with no check that they are present; NeoForge
            // instead stops with a missing-dependency error.
            loaded.addAll(mods.required());
            mods.optional().stream().filter(optionalModsPresent::contains).forEach(loaded::add);
        }
        ModList.get().setLoaded(loaded);
        List<ModContainer> containers = new ArrayList<>();
        // Mods are constructed in the order ModsToml.all gives, with no sorting by dependencies as
        // NeoForge's loader does.
        for (ModsToml mods : files) {
            List<Map<String, Object>> classes = annotatedClasses(mods);
            for (Map<String, Object> found : classes) {
                if (!found.containsKey(MOD) || !clientSide(found.get(MOD + "dist"))) continue;
                try {
                    IEventBus bus = BusBuilder.builder().build();
                    ModContainer container = new ModContainer((String) found.get(MOD + "value"), bus, gameDirectory);
                    for (Map<String, Object> subscriber : classes) {
                        // Game-bus subscribers are never registered, and the modid attribute is
                        // ignored: each client mod-bus subscriber in the directory joins the bus
                        // of every @Mod class found there, while NeoForge ties it to the named
                        // mod.
                        if (subscriber.containsKey(SUBSCRIBER) && "MOD".equals(subscriber.get(SUBSCRIBER + "bus"))
                                && clientSide(subscriber.get(SUBSCRIBER + "value"))) {
                            bus.register(Class.forName((String) subscriber.get("class")));
                        }
                    }
                    // Only a public constructor taking one ModContainer is accepted; NeoForge also
                    // allows constructors taking the mod bus, the Dist, or nothing.
                    Class.forName((String) found.get("class")).getConstructor(ModContainer.class).newInstance(container);
                    containers.add(container);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not load " + found.get("class"), e);
                }
            }
        }
        return containers;
    }

    /** A missing side list means both sides. */
    private static boolean clientSide(Object sides) {
        return sides == null || ((List<?>) sides).contains("CLIENT");
    }

    /**
     * The classes in the class-path directory of the mods.toml that carry @Mod or
     * @EventBusSubscriber, each as a map of "class" and the annotation values, keyed by annotation
     * descriptor plus value name.
     */
    private static List<Map<String, Object>> annotatedClasses(ModsToml mods) {
        String location = mods.location().toString();
        try {
            return scan(Path.of(new URI(location.substring(0, location.length() - ModsToml.PATH.length()))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Map<String, Object>> scan(Path root) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                Map<String, Object> values = new java.util.HashMap<>();
                try (InputStream bytes = Files.newInputStream(file)) {
                    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(int version, int access, String name, String signature, String superName,
                                          String[] interfaces) {
                            values.put("class", name.replace('/', '.'));
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) return null;
                            values.put(descriptor, Boolean.TRUE);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String name, Object value) {
                                    values.put(descriptor + name, value);
                                }

                                @Override
                                public void visitEnum(String name, String enumDescriptor, String value) {
                                    values.put(descriptor + name, value);
                                }

                                @Override
                                public AnnotationVisitor visitArray(String name) {
                                    List<Object> array = new ArrayList<>();
                                    values.put(descriptor + name, array);
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public void visitEnum(String ignored, String enumDescriptor, String value) {
                                            array.add(value);
                                        }
                                    };
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                }
                if (values.size() > 1) found.add(values);
            }
        }
        return found;
    }
}
