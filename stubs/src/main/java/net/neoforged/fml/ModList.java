package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for NeoForge's ModList: which mod ids the loader has loaded. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the loader: the mods of this run. */
    public void setLoaded(Set<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
