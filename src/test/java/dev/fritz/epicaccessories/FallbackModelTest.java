/*
 * Covers items that have no registered renderer. They get a wearable holder model for their slot
 * plus a quad of the item's own texture. with() builds Settings in which only the two model flags
 * vary, and AccessoryVisualConfig.override applies them until its try block closes. The tests
 * check vertex counts per render type, that turning fallback models off draws nothing, and where
 * repeated items in one slot go. They also check that enhanced models pick a fitted model over the
 * slot holder.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.RecordingBufferSource;
import net.minecraft.client.main.StandInClient;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: items without a renderer get the mod's wearable models. */
class FallbackModelTest {
    @TempDir
    Path game;

    /**
     * The first five arguments stay fixed, so a case differs only in fallbackModels and
     * enhancedModels.
     */
    private static AccessoryVisualConfig.Settings with(boolean fallbackModels, boolean enhancedModels) {
        return new AccessoryVisualConfig.Settings(false, true, true, true, true, fallbackModels, enhancedModels);
    }

    @Test
    void itemWithoutRendererDrawsItsDefinitionWithTextureAndIcon() {
        StandInClient client = Frames.client(game);
        client.wear("necklace", "test:amulet", "none");
        long renders = MissingCurioRenderer.renderedCount();
        RecordingBufferSource frame = client.tick("still");
        assertEquals(48, frame.vertices(Frames.cutout("epic_accessories:textures/wearable/slot_necklace.png")).size());
        // The icon is one quad, four vertices.
        assertEquals(4, frame.vertices(Frames.icon("test:amulet")).size());
        // One frame with one fallback item adds one to renderedCount.
        assertEquals(renders + 1, MissingCurioRenderer.renderedCount());
        try (AccessoryVisualConfig.Scope ignored = AccessoryVisualConfig.override(with(false, true))) {
            // With fallback models off the frame records nothing at all, neither holder nor icon.
            assertTrue(client.tick("still").all().isEmpty());
        }
    }

    @Test
    void oddHandIndicesUseTheOtherArmAndStackedItemsAreOffset() {
        StandInClient client = Frames.client(game);
        client.wear("hands", "test:glove_a", "none");
        client.wear("hands", "test:glove_b", "none");
        client.wear("hands", "test:glove_c", "none");
        client.wear("belt", "test:pouch_a", "none");
        client.wear("belt", "test:pouch_b", "none");
        RecordingBufferSource frame = client.tick("still");
        Vector3f first = centre(frame.vertices(Frames.icon("test:glove_a")));
        Vector3f second = centre(frame.vertices(Frames.icon("test:glove_b")));
        Vector3f third = centre(frame.vertices(Frames.icon("test:glove_c")));
        // The right arm lies at +x in armature space; index 1 is on the left arm.
        assertTrue(first.x > 0.0F && second.x < 0.0F && third.x > 0.0F);
        // Index 2 stacks 0.8 pixels up the arm.
        assertEquals(0.8F / 16.0F, third.y - first.y, 1.0E-4F);
        // Index 2 lies on the same arm as index 0, so only its height changes, not its x.
        assertEquals(first.x, third.x, 1.0E-4F);
        // Index 1 of a body holder moves 1.5 pixels sideways.
        Vector3f pouchA = centre(frame.vertices(Frames.icon("test:pouch_a")));
        Vector3f pouchB = centre(frame.vertices(Frames.icon("test:pouch_b")));
        // Only the size of the shift is checked, since its sign is not fixed by the test.
        assertEquals(1.5F / 16.0F, Math.abs(pouchB.x - pouchA.x), 1.0E-4F);
    }

    @Test
    void enhancedModelsChooseTheFittedModelOverTheSlotHolder() {
        StandInClient client = Frames.client(game);
        client.wear("charm", "test:stink_gland", "none");
        // The fitted gland model draws 96 vertices under its own texture. Turning enhanced models
        // off below gives the 24-vertex charm holder instead.
        assertEquals(96, client.tick("still").vertices(Frames.cutout("epic_accessories:textures/wearable/stink_gland.png")).size());
        try (AccessoryVisualConfig.Scope ignored = AccessoryVisualConfig.override(with(true, false))) {
            assertEquals(24, client.tick("still").vertices(Frames.cutout("epic_accessories:textures/wearable/slot_charm.png")).size());
        }
    }

    /**
     * Averages the vertices by summing into one vector and dividing by the count; an empty list
     * divides 0 by 0 and gives NaN components.
     */
    private static Vector3f centre(List<Vector3f> vertices) {
        Vector3f sum = new Vector3f();
        vertices.forEach(sum::add);
        return sum.div(vertices.size());
    }
}
