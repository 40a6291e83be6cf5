package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for NeoForge's ModConfigSpec: boolean values in commented sections of a TOML file, read
 * and written through night-config.
 */
public final class ModConfigSpec {
    private final Map<List<String>, String> sectionComments;
    private final List<BooleanValue> values;
    private CommentedFileConfig config;

    private ModConfigSpec(Map<List<String>, String> sectionComments, List<BooleanValue> values) {
        this.sectionComments = sectionComments;
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Called by the ModContainer: reads the file, creating it when missing. Missing or mistyped
     * values take their defaults and are written back with the comments.
     */
    public synchronized void load(Path file) {
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        loaded.load();
        boolean corrected = false;
        // Keys in the file that no value defines are kept here, where NeoForge's correction
        // removes them.
        for (BooleanValue value : values) {
            if (!(loaded.get(value.path) instanceof Boolean)) {
                loaded.set(value.path, value.defaultValue);
                corrected = true;
            }
            loaded.setComment(value.path, value.comment);
        }
        sectionComments.forEach(loaded::setComment);
        config = loaded;
        if (corrected) save();
    }

    public synchronized void save() {
        config.save();
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** Translation keys name the value in a generated screen, which this stand-in has not. */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            BooleanValue value = new BooleanValue(List.copyOf(valuePath), defaultValue, comment);
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(sectionComments, List.copyOf(values));
        }
    }

    public static final class BooleanValue {
        private final List<String> path;
        private final boolean defaultValue;
        private final String comment;
        private ModConfigSpec spec;

        private BooleanValue(List<String> path, boolean defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public Boolean get() {
            return spec.loadedConfig().get(path);
        }

        /** Changes the value in memory; save() writes it. */
        public void set(Boolean value) {
            spec.loadedConfig().set(path, value);
        }
    }

    private synchronized CommentedFileConfig loadedConfig() {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded");
        return config;
    }
}
