/*
 * Renders the same amulet twice through a StandInClient, once with sway off and once with it on,
 * and compares vertex positions. The first 24 vertices, the chain cube, must match; the next 24,
 * the pendant, must differ. It then checks that the pendant part of the shared fallback model ends
 * the frame at its initial pose, so a swaying frame does not leave the model posed for the next
 * draw.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7: fallback charm parts swing with movement and get their poses back. */
class CharmSwayTest {
    private static final RenderType NECKLACE = Frames.cutout("epic_accessories:textures/wearable/slot_necklace.png");

    @TempDir
    Path game;

    /**
     * Only the fourth Settings flag follows the argument, so sway is the one difference between
     * the two frames.
     */
    private List<Vector3f> walkingFrame(boolean sway) {
        StandInClient client = Frames.client(game);
        client.wear("necklace", "test:amulet", "none");
        try (AccessoryVisualConfig.Scope ignored = AccessoryVisualConfig.override(
                new AccessoryVisualConfig.Settings(false, true, true, sway, true, true, true))) {
            // Seven walking ticks come before the recorded eighth, so the motion has time to build
            // up.
            for (int tick = 0; tick < 7; tick++) client.tick("walk");
            return client.tick("walk").vertices(NECKLACE);
        }
    }

    @Test
    void pendantSwingsWhileWalkingAndItsPoseIsRestored() {
        List<Vector3f> still = walkingFrame(false);
        List<Vector3f> swaying = walkingFrame(true);
        // The chain (first cube) stays put; the pendant (second cube) swings about its top.
        float chain = 0.0F;
        float swing = 0.0F;
        // Each cube emits 24 vertices, six faces of four, so indices 0 to 23 are the chain and 24
        // to 47 the pendant.
        for (int i = 0; i < 24; i++) {
            chain = Math.max(chain, still.get(i).distance(swaying.get(i)));
            swing = Math.max(swing, still.get(i + 24).distance(swaying.get(i + 24)));
        }
        assertEquals(0.0F, chain, 1.0E-5F);
        assertTrue(swing > 0.01F);

        // pendant_1 follows WearableFallbackModels' name_index naming, so it is the second cube
        // under body; its pose is read after rendering, as the frame left it.
        ModelPart pendant = WearableFallbackModels.resolve(ResourceLocation.parse("test:amulet"), "necklace")
                .model().body.getChild("pendant_1");
        PartPose pose = pendant.storePose();
        PartPose initial = pendant.getInitialPose();
        assertEquals(List.of(initial.x, initial.y, initial.z, initial.xRot, initial.yRot, initial.zRot),
                List.of(pose.x, pose.y, pose.z, pose.xRot, pose.yRot, pose.zRot));
    }
}
