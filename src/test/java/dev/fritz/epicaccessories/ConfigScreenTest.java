/*
 * Opens the config screen through the client, draws it once into a recording GuiGraphics, and then
 * drives it by pressing buttons by name. buttons() rebuilds its map from the current screen's
 * children on each call, so every lookup sees the state left by the last press. The test checks
 * labels and a tooltip, and that classic look greys the enhanced options but not fallback models.
 * It also checks that cloth motion greys wind motion, that defaults re-enable it, and that Done
 * writes the toml and returns to the mod list.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: the config screen as the mod list opens it. */
class ConfigScreenTest {
    @TempDir
    Path game;

    /**
     * Keys each child by StandInClient.buttonName, which gives all-lowercase keys such as
     * "classiclook", while press takes the camel-case name; Collectors.toMap throws if two
     * children share a name.
     */
    private static Map<String, Button> buttons() {
        return Minecraft.getInstance().screen().children().stream()
                .collect(Collectors.toMap(StandInClient::buttonName, button -> button));
    }

    @Test
    void togglesGreyDependentsRestoreDefaultsAndSaveOnDone() throws IOException {
        StandInClient client = Frames.client(game);
        GuiGraphics graphics = new GuiGraphics();
        // The drawn() list records each draw as "x,y text", which is what the next assertions
        // match against.
        client.openConfigScreen().render(graphics, 0, 0, 0f);
        // The title sits centred above the first row; each button draws its label.
        assertTrue(graphics.drawn().contains("200,16 Accessory Visuals"));
        assertTrue(graphics.drawn().contains("120,60 Classic look: OFF"));
        assertEquals("Classic look: OFF", buttons().get("classiclook").getMessage().getString());
        assertEquals("Use fitted models for supported accessories instead of their generic holders.",
                buttons().get("enhancedmodels").getTooltip().message().getString());

        assertTrue(StandInClient.press("classicLook"));
        assertEquals("Classic look: ON", buttons().get("classiclook").getMessage().getString());
        for (String enhanced : new String[]{"clothmotion", "windmotion", "accessorysway", "armorvisibility", "enhancedmodels"}) {
            assertFalse(buttons().get(enhanced).active, enhanced);
        }
        // Fallback models stay usable under classic look, unlike the five enhanced options checked
        // above.
        assertTrue(buttons().get("fallbackmodels").active);
        // Classic look goes back off first so that only cloth motion, now switched off, can be
        // what greys wind motion.
        assertTrue(StandInClient.press("classicLook"));
        assertTrue(StandInClient.press("clothMotion"));
        assertFalse(buttons().get("windmotion").active);
        assertFalse(StandInClient.press("windMotion"));

        // Defaults switch cloth motion back on, which makes wind motion active again.
        assertTrue(StandInClient.press("defaults"));
        assertEquals("Cloth motion: ON", buttons().get("clothmotion").getMessage().getString());
        assertTrue(buttons().get("windmotion").active);
        // Pressing flips fallback models from its default on to off; that is the value the file
        // must hold after Done.
        assertTrue(StandInClient.press("fallbackModels"));
        assertTrue(StandInClient.press("done"));
        assertTrue(Files.readString(game.resolve("config/epic_accessories-client.toml")).contains("fallbackModels = false"));
        // Done returns to the parent screen, whose title is "Mods".
        assertEquals("Mods", Minecraft.getInstance().screen().getTitle().getString());
        // Clears the global screen so the next test does not start with this one open.
        Minecraft.getInstance().setScreen(null);
    }
}
