package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.ClassPathResourceManager;

/**
 * Stand-in for Minecraft's translatable Component. Keys resolve from every
 * assets/&lt;namespace&gt;/lang/en_us.json on the class path; an unknown key reads as itself.
 */
public final class Component {
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    public String getString() {
        Object[] resolved = Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : arg).toArray();
        // String.format accepts any Java conversion and throws on a mismatch; Minecraft takes only
        // %s, %n$s and %%, showing the raw text when parsing fails.
        return String.format(language().getOrDefault(key, key), resolved);
    }

    /**
     * Only en_us, read once and cached; Minecraft switches and reloads languages.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            ClassPathResourceManager.INSTANCE.listResources("lang", id -> id.getPath().endsWith("/en_us.json"))
                    .values().forEach(resource -> {
                        try (Reader reader = resource.openAsReader()) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
            language = entries;
        }
        return language;
    }
}
