package net.neoforged.fml.config;

/** Stand-in for NeoForge's ModConfig: only its config types. */
public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        CLIENT, COMMON, SERVER, STARTUP
    }
}
