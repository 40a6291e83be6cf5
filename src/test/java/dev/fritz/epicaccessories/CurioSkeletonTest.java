/*
 * Equips items that have Curios renderers and records the vertices drawn under their render type
 * in one pose and then in another. Frames.assertMoved then checks that every vertex moved by
 * exactly the skinning matrix of the joint the item should follow. The first case uses a box drawn
 * with the parent's right arm. The second uses the Epic Fight native renderer on the chest, and
 * also counts the items it drew.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: registered Curios renderers follow the skeleton. */
class CurioSkeletonTest {
    @TempDir
    Path game;

    @Test
    void boxDrawnWithTheParentRightArmMovesWithTheRightArmJoints() {
        StandInClient client = Frames.client(game);
        // "box:right_arm" draws a plain box with the parent model's right arm; 24 vertices is six
        // faces of four vertices each.
        client.wear("ring", "test:arm_box", "box:right_arm");
        RenderType box = Frames.cutout("test:textures/curio/arm_box.png");
        List<Vector3f> still = client.tick("still").vertices(box);
        assertEquals(24, still.size());
        // Four walk ticks before the captured frame put the arm in a pose that differs from still.
        for (int tick = 0; tick < 4; tick++) client.tick("walk");
        List<Vector3f> walking = client.tick("walk").vertices(box);
        Frames.assertMoved(Frames.skin(client, "Hand_R"), still, walking);
    }

    @Test
    void epicFightNativeRendererDrawsFromTheBasePoseAndJoints() {
        StandInClient client = Frames.client(game);
        client.wear("belt", "test:plate", "native");
        RenderType plate = Frames.cutout("test:textures/curio/plate.png");
        long rendered = AccessoryRenderContext.renderedItemCount();
        List<Vector3f> still = client.tick("still").vertices(plate);
        List<Vector3f> crouching = client.tick("crouch").vertices(plate);
        Frames.assertMoved(Frames.skin(client, "Chest"), still, crouching);
        // renderedItemCount rises by one for each frame that drew the plate, so two here, one for
        // still and one for crouch.
        assertEquals(rendered + 2, AccessoryRenderContext.renderedItemCount());
    }
}
