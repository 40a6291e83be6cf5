/*
 * Defines the client visual options as a NeoForge config spec and reads them as one Settings
 * record. snapshot prefers a thread-local override installed by Scope, returns DEFAULTS while the
 * spec is not loaded, and otherwise reads every stored flag. The boolean helpers then apply
 * dependencies: classicLook switches off every effect except fallbackModels, and windMotion also
 * needs clothMotion. restoreDefaults writes DEFAULTS back into the stored values.
 */
package dev.fritz.epicaccessories;

import java.util.Objects;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AccessoryVisualConfig {
    public static final String FILE_NAME = "epic_accessories-client.toml";
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue CLASSIC_LOOK;
    public static final ModConfigSpec.BooleanValue CLOTH_MOTION;
    public static final ModConfigSpec.BooleanValue WIND_MOTION;
    public static final ModConfigSpec.BooleanValue ACCESSORY_SWAY;
    public static final ModConfigSpec.BooleanValue ARMOR_VISIBILITY;
    public static final ModConfigSpec.BooleanValue FALLBACK_MODELS;
    public static final ModConfigSpec.BooleanValue ENHANCED_MODELS;

    public record Settings(
        boolean classicLook,
        boolean clothMotion,
        boolean windMotion,
        boolean accessorySway,
        boolean armorVisibility,
        boolean fallbackModels,
        boolean enhancedModels
    ) {}

    /**
     * Values follow the Settings component order and match the define defaults below: only
     * classicLook starts off.
     */
    public static final Settings DEFAULTS = new Settings(
        false,
        true,
        true,
        true,
        true,
        true,
        true
    );

    /**
     * Per-thread override read by snapshot; null means no override, so the stored values apply.
     */
    private static final ThreadLocal<Settings> OVERRIDE = new ThreadLocal<>();

    private AccessoryVisualConfig() {}

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // All options sit in the visuals section; this push and the pop below must stay paired
        // before build.
        builder.comment("Client-only appearance. Curios visibility buttons and cosmetic slots still take priority.")
            .push("visuals");
        CLASSIC_LOOK = builder
            .comment("Use the previous appearance: no added cloth motion, charm sway, armor clearance or redesigned holders. Existing Epic Fight attachment fixes remain active.")
            .translation("epic_accessories.config.classicLook")
            .define("classicLook", false);
        CLOTH_MOTION = builder
            .comment("Add movement-driven bending to supported hanging robes and capes.")
            .translation("epic_accessories.config.clothMotion")
            .define("clothMotion", true);
        WIND_MOTION = builder
            .comment("Add gentle wind to the supported cloth animation. Requires clothMotion.")
            .translation("epic_accessories.config.windMotion")
            .define("windMotion", true);
        ACCESSORY_SWAY = builder
            .comment("Let supported hanging fallback charms sway with movement.")
            .translation("epic_accessories.config.accessorySway")
            .define("accessorySway", true);
        ARMOR_VISIBILITY = builder
            .comment("Fit supported boots, gloves and torso accessories over standard armor when the matching armor slot is occupied. Very bulky custom armor can still overlap.")
            .translation("epic_accessories.config.armorVisibility")
            .define("armorVisibility", true);
        FALLBACK_MODELS = builder
            .comment("Show our wearable models for items without a native renderer. Turn off for the original invisible appearance of such items. This setting is independent of classicLook.")
            .translation("epic_accessories.config.fallbackModels")
            .define("fallbackModels", true);
        ENHANCED_MODELS = builder
            .comment("Use fitted models for supported accessories instead of their older generic holders.")
            .translation("epic_accessories.config.enhancedModels")
            .define("enhancedModels", true);
        builder.pop();
        SPEC = builder.build();
    }

    /** Consistent settings used by one render or simulation operation. */
    public static Settings snapshot() {
        Settings override = OVERRIDE.get();
        if (override != null) return override;
        // Until the spec reports loaded, DEFAULTS is returned instead of the stored values.
        if (!SPEC.isLoaded()) return DEFAULTS;
        return new Settings(CLASSIC_LOOK.get(),
            CLOTH_MOTION.get(),
            WIND_MOTION.get(),
            ACCESSORY_SWAY.get(),
            ARMOR_VISIBILITY.get(),
            FALLBACK_MODELS.get(),
            ENHANCED_MODELS.get());
    }

    public static boolean classicLook() { return snapshot().classicLook(); }
    /**
     * Each helper takes one snapshot, so its combined checks all see the same values.
     */
    public static boolean clothMotion() {
        Settings value = snapshot();
        return !value.classicLook() && value.clothMotion();
    }
    public static boolean windMotion() {
        Settings value = snapshot();
        // For example, classicLook off, clothMotion off and windMotion on gives false.
        return !value.classicLook() && value.clothMotion() && value.windMotion();
    }
    public static boolean accessorySway() {
        Settings value = snapshot();
        return !value.classicLook() && value.accessorySway();
    }
    public static boolean armorVisibility() {
        Settings value = snapshot();
        return !value.classicLook() && value.armorVisibility();
    }
    public static boolean fallbackModels() {
        // Unlike the other effects, not gated by classicLook.
        return snapshot().fallbackModels();
    }
    public static boolean enhancedModels() {
        Settings value = snapshot();
        return !value.classicLook() && value.enhancedModels();
    }

    /**
     * A null override would read as no override in snapshot, so the scope would have no effect;
     * requireNonNull rejects it up front.
     */
    public static Scope override(Settings settings) {
        return new Scope(Objects.requireNonNull(settings));
    }

    /** Thread-confined settings override; it never writes the config file. */
    public static final class Scope implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        /**
         * Field initializers run before the constructor body, so previous captures the override
         * already in place before this scope replaces it, and nested scopes unwind to the outer
         * one.
         */
        private final Settings previous = OVERRIDE.get();
        private boolean closed;

        private Scope(Settings settings) {
            OVERRIDE.set(settings);
        }

        @Override
        public void close() {
            // ThreadLocal state belongs to the opening thread; closing from elsewhere would reset
            // that other thread's override instead.
            if (Thread.currentThread() != owner)
                throw new IllegalStateException("Visual settings scope closed on another thread");
            // A repeated close does nothing, so it cannot overwrite an override opened after the
            // first close.
            if (closed) return;
            // With no outer override, the thread's slot is removed rather than left holding a
            // value.
            if (previous == null) OVERRIDE.remove();
            else OVERRIDE.set(previous);
            closed = true;
        }
    }

    public static void restoreDefaults() {
        // Writes into the config values; snapshot sees them on its next call unless a thread
        // override is active.
        CLASSIC_LOOK.set(DEFAULTS.classicLook());
        CLOTH_MOTION.set(DEFAULTS.clothMotion());
        WIND_MOTION.set(DEFAULTS.windMotion());
        ACCESSORY_SWAY.set(DEFAULTS.accessorySway());
        ARMOR_VISIBILITY.set(DEFAULTS.armorVisibility());
        FALLBACK_MODELS.set(DEFAULTS.fallbackModels());
        ENHANCED_MODELS.set(DEFAULTS.enhancedModels());
    }
}
