package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One META-INF/neoforge.mods.toml of the class path: its mods, mixin configs and dependencies. */
record ModsToml(URL location, List<String> modIds, List<String> mixinConfigs, List<String> required,
                List<String> optional) {
    static final String PATH = "META-INF/neoforge.mods.toml";

    static List<ModsToml> all() {
        List<ModsToml> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModsToml.class.getClassLoader().getResources(PATH))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    found.add(parse(url, new TomlParser().parse(reader)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static ModsToml parse(URL location, Config toml) {
        List<String> modIds = new ArrayList<>();
        List<String> required = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
            String modId = mod.get("modId");
            modIds.add(modId);
            // Every dependency type other than "required" goes into optional here, including
            // "incompatible" and "discouraged", which NeoForge treats as separate kinds.
            for (Config dependency : toml.<List<Config>>getOrElse(List.of("dependencies", modId), List.of())) {
                ("required".equals(dependency.get("type")) ? required : optional).add(dependency.get("modId"));
            }
        }
        List<String> mixins = toml.<List<Config>>getOrElse("mixins", List.of()).stream()
                .map(mixin -> mixin.<String>get("config")).toList();
        return new ModsToml(location, modIds, mixins, required, optional);
    }
}
