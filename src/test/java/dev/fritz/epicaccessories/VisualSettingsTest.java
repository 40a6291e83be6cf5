/*
 * Checks AccessoryVisualConfig against a temporary game directory loaded through Frames.client.
 * The first test writes a partial TOML file and expects the raw values in snapshot, every other
 * accessor reading false while classicLook is on, and the missing keys written back. The second
 * checks override scopes: they act only on the calling thread, nest, restore on close, ignore a
 * second close and refuse a close from another thread.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: the visual settings from the file, masked, and the per-thread override. */
class VisualSettingsTest {
    private static final AccessoryVisualConfig.Settings CALM =
            new AccessoryVisualConfig.Settings(false, true, false, true, true, true, true);
    private static final AccessoryVisualConfig.Settings CLASSIC =
            new AccessoryVisualConfig.Settings(true, true, true, true, true, true, true);

    @TempDir
    Path game;

    @Test
    void editedFileReachesTheAccessorsMaskedByClassicLook() throws IOException {
        Path file = game.resolve("config/epic_accessories-client.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[visuals]\nclassicLook = true\nwindMotion = true\nfallbackModels = false\n");
        Frames.client(game);
        AccessoryVisualConfig.Settings read = AccessoryVisualConfig.snapshot();
        // snapshot keeps the stored values, so they stay true here; the masking by classicLook
        // shows only in the accessors below.
        assertEquals(new AccessoryVisualConfig.Settings(true, true, true, true, true, false, true), read);
        assertFalse(AccessoryVisualConfig.clothMotion() || AccessoryVisualConfig.windMotion()
                || AccessoryVisualConfig.accessorySway() || AccessoryVisualConfig.armorVisibility()
                || AccessoryVisualConfig.enhancedModels() || AccessoryVisualConfig.fallbackModels());
        assertTrue(AccessoryVisualConfig.classicLook());
        // Missing values were filled in with their defaults and written back.
        assertTrue(Files.readString(file).contains("accessorySway = true"));
    }

    @Test
    void overrideWinsOnItsThreadNestsAndRestores() {
        // No config file exists in this test, so the base values are the defaults, under which
        // windMotion reads true.
        Frames.client(game);
        try (AccessoryVisualConfig.Scope outer = AccessoryVisualConfig.override(CALM)) {
            assertFalse(AccessoryVisualConfig.windMotion());
            // A pool thread still sees the base value, so the override holds only on this thread.
            assertTrue(CompletableFuture.supplyAsync(AccessoryVisualConfig::windMotion).join());
            AccessoryVisualConfig.Scope inner = AccessoryVisualConfig.override(CLASSIC);
            assertFalse(AccessoryVisualConfig.clothMotion());
            inner.close();
            // A second close is ignored: the snapshot is CALM again, not the base settings.
            inner.close();
            assertEquals(CALM, AccessoryVisualConfig.snapshot());

            AccessoryVisualConfig.Scope foreign = AccessoryVisualConfig.override(CLASSIC);
            assertThrows(IllegalStateException.class, () -> {
                try {
                    // Closing from a pool thread must throw IllegalStateException; join wraps it
                    // in CompletionException, so the cause is rethrown for assertThrows.
                    CompletableFuture.runAsync(foreign::close).join();
                } catch (java.util.concurrent.CompletionException failure) {
                    throw failure.getCause();
                }
            });
            // After the refused close, the owning thread can still close the scope, restoring
            // CALM.
            foreign.close();
            assertEquals(CALM, AccessoryVisualConfig.snapshot());
        }
        assertTrue(AccessoryVisualConfig.windMotion());
        assertThrows(NullPointerException.class, () -> AccessoryVisualConfig.override(null));
    }
}
