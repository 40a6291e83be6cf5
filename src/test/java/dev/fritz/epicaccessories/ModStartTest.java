/*
 * Checks what mod loading leaves behind: a config file on disk, a loaded spec, a config screen
 * factory, the patched Curios layer and the wearable definitions. Which other layers get patched
 * depends on the optional mod ids given to Frames.client. Without relics and
 * sophisticatedbackpacks there are no patched layers for them. With both loaded, each Relics layer
 * class becomes an AnimatedRelicLayer and the backpack layer an AnimatedNativeAccessoryLayer. The
 * last step posts a modify event with an empty renderer map, where the hook finds no player
 * renderer.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.hurts.sskirillss.relics.client.layer.BackLayer;
import it.hurts.sskirillss.relics.client.layer.BeltLayer;
import it.hurts.sskirillss.relics.client.layer.BraceletLayer;
import it.hurts.sskirillss.relics.client.layer.FeetLayer;
import it.hurts.sskirillss.relics.client.layer.HandsLayer;
import it.hurts.sskirillss.relics.client.layer.HeadLayer;
import it.hurts.sskirillss.relics.client.layer.NecklaceLayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.StandInClient;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.p3pp3rf1y.sophisticatedbackpacks.client.render.BackpackLayerRenderer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;

/** J1 mod start and J2 patched player renderer. */
class ModStartTest {
    @TempDir
    Path game;

    @Test
    void loadingRegistersConfigScreenFactoryHookAndReloadListeners() {
        StandInClient client = Frames.client(game);
        // Creating the client alone writes the client toml into the temporary game directory.
        assertTrue(Files.isRegularFile(game.resolve("config/epic_accessories-client.toml")));
        assertTrue(AccessoryVisualConfig.SPEC.isLoaded());
        // The factory is fetched from the mod container and asked for a screen with a null parent.
        assertInstanceOf(AccessoryVisualConfigScreen.class, client.container
                .getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(client.container, null));
        // The Curios layer is patched even with no optional mods loaded.
        assertInstanceOf(AnimatedCuriosLayer.class, client.playerRenderer.getPatchedLayer(CuriosLayer.class));
        // The wearable definitions are there only once the reload listener has run.
        assertNotNull(WearableFallbackModels.resolve(ResourceLocation.parse("test:amulet"), "necklace"));
    }

    @Test
    void optionalModsGetTheirLayersAndOtherRenderersAreLeftAlone() {
        StandInClient plain = Frames.client(game);
        // getPatchedLayer gives null for a layer class that was never patched.
        assertNull(plain.playerRenderer.getPatchedLayer(BackLayer.class));
        assertNull(plain.playerRenderer.getPatchedLayer(BackpackLayerRenderer.class));

        StandInClient full = Frames.client(game, "relics", "sophisticatedbackpacks");
        for (Class<?> layer : List.of(HeadLayer.class, FeetLayer.class, HandsLayer.class, NecklaceLayer.class,
                BackLayer.class, BeltLayer.class, BraceletLayer.class)) {
            assertInstanceOf(AnimatedRelicLayer.class, full.playerRenderer.getPatchedLayer(layer));
        }
        assertInstanceOf(AnimatedNativeAccessoryLayer.class,
                full.playerRenderer.getPatchedLayer(BackpackLayerRenderer.class));
        // No player renderer at all: the hook leaves the event alone.
        assertDoesNotThrow(() -> EpicFightClientEventHooks.Registry.MODIFY_PATCHED_ENTITY.post(
                new RegisterPatchedRenderersEvent.ModifyEntity(Map.of())));
    }
}
