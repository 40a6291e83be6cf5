/*
 * Renders the Relics leafy mantle worn in the back slot and checks two things from its vertices.
 * With cloth on, the garment is subdivided and bent by walking and by wind; with cloth off it is
 * three plain cubes. The two sleeve cubes drawn last move with the arm joints.
 * AccessoryRenderContext.clothPartCount is a running total, so the checks compare against its
 * value at the start of the test.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6 cloth motion and J9 Relics' layers on the skeleton, with the leafy mantle robe. */
class ClothAndRelicTest {
    private static final RenderType MANTLE = Frames.cutout("relics:textures/models/items/leafy_mantle.png");
    /** Each sleeve is one plain cube, drawn after the robe's body: right, then left. */
    private static final int SLEEVES = 48;

    @TempDir
    Path game;

    /**
     * Only the second and third flags vary between frames; the others stay fixed.
     */
    private static AccessoryVisualConfig.Settings motion(boolean cloth, boolean wind) {
        return new AccessoryVisualConfig.Settings(false, cloth, wind, true, true, true, true);
    }

    private static float largestMove(List<Vector3f> a, List<Vector3f> b) {
        float largest = 0.0F;
        // Stops SLEEVES vertices short of the end, so the arm-bound sleeves do not count toward
        // the cloth's movement.
        for (int i = 0; i < a.size() - SLEEVES; i++) largest = Math.max(largest, a.get(i).distance(b.get(i)));
        return largest;
    }

    private List<Vector3f> frameAfter(String motion, AccessoryVisualConfig.Settings settings) {
        // Each frame comes from its own Frames.client call with the relics namespace, worn in the
        // back slot.
        StandInClient client = Frames.client(game, "relics");
        client.wear("back", "relics:leafy_mantle", "none");
        try (AccessoryVisualConfig.Scope ignored = AccessoryVisualConfig.override(settings)) {
            // Nine ticks of the given motion come before the recorded tenth.
            for (int tick = 0; tick < 9; tick++) client.tick(motion);
            return client.tick(motion).vertices(MANTLE);
        }
    }

    @Test
    void garmentChestIsDrawnAsClothBentByMovementAndWind() {
        long cloth = AccessoryRenderContext.clothPartCount();
        List<Vector3f> calm = frameAfter("still", motion(true, false));
        // One frameAfter call ticks ten times, and with cloth on the counter rises by exactly 10.
        assertEquals(cloth + 10, AccessoryRenderContext.clothPartCount());
        // Subdivided well beyond the three plain cubes.
        assertTrue(calm.size() > 3 * 24 * 4);
        // Walking must move the cloth by more than 0.02, ten times the 0.002 asked of wind alone.
        assertTrue(largestMove(calm, frameAfter("walk", motion(true, false))) > 0.02F);
        assertTrue(largestMove(calm, frameAfter("still", motion(true, true))) > 0.002F);

        List<Vector3f> plain = frameAfter("walk", motion(false, true));
        // With cloth off, the mantle is three plain cubes of 24 vertices, 72 in all.
        assertEquals(3 * 24, plain.size());
        // Still 30 after three ten-tick frames with cloth on, so the cloth-off frame added
        // nothing.
        assertEquals(cloth + 30, AccessoryRenderContext.clothPartCount());

        StandInClient client = Frames.client(game);
        client.wear("body", "test:pulsar_mantle", "none");
        client.tick("walk");
        // One walking tick with the test pulsar mantle in the body slot adds exactly one more.
        assertEquals(cloth + 31, AccessoryRenderContext.clothPartCount());
    }

    @Test
    void relicLayerDrawsTheRobeSleevesOnTheArmJoints() {
        StandInClient client = Frames.client(game, "relics");
        client.wear("back", "relics:leafy_mantle", "none");
        List<Vector3f> still = client.tick("still").vertices(MANTLE);
        for (int tick = 0; tick < 4; tick++) client.tick("walk");
        List<Vector3f> walking = client.tick("walk").vertices(MANTLE);
        // Index where the right sleeve starts; the left sleeve starts 24 vertices later.
        int rightSleeve = still.size() - SLEEVES;
        // Each sleeve is checked against its own arm joint, the right one against Arm_R and the
        // left one against Arm_L.
        Frames.assertMoved(Frames.skin(client, "Arm_R"), still.subList(rightSleeve, rightSleeve + 24),
                walking.subList(rightSleeve, rightSleeve + 24));
        Frames.assertMoved(Frames.skin(client, "Arm_L"), still.subList(rightSleeve + 24, still.size()),
                walking.subList(rightSleeve + 24, still.size()));
    }
}
