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

    private List<Vector3f> walkingFrame(boolean sway) {
        StandInClient client = Frames.client(game);
        client.wear("necklace", "test:amulet", "none");
        try (AccessoryVisualConfig.Scope ignored = AccessoryVisualConfig.override(
                new AccessoryVisualConfig.Settings(false, true, true, sway, true, true, true))) {
            for (int tick = 0; tick < 7; tick++) client.tick("walk");
            return client.tick("walk").vertices(NECKLACE);
        }
    }

    @Test
    void pendantSwingsWhileWalkingAndItsPoseIsRestored() {
        List<Vector3f> still = walkingFrame(false);
        List<Vector3f> swaying = walkingFrame(true);
        // The chain (first cube) stays put; the pendant (second cube) swings.
        assertEquals(0.0F, still.get(0).distance(swaying.get(0)), 1.0E-5F);
        assertTrue(still.get(24).distance(swaying.get(24)) > 0.002F);

        ModelPart pendant = WearableFallbackModels.resolve(ResourceLocation.parse("test:amulet"), "necklace")
                .model().body.getChild("pendant_1");
        PartPose pose = pendant.storePose();
        PartPose initial = pendant.getInitialPose();
        assertEquals(List.of(initial.x, initial.y, initial.z, initial.xRot, initial.yRot, initial.zRot),
                List.of(pose.x, pose.y, pose.z, pose.xRot, pose.yRot, pose.zRot));
    }
}
