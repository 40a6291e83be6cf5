/*
 * Checks skinned Artifacts accessories and the scope that forces CPU baking. The glove's mesh is
 * baked on its first frame, reused on later frames and baked again after a resource reload.
 * skinnedPartCount rises once per frame drawn. The counters are read before the first frame and
 * compared as differences. CpuMeshBakeScope turns off compute shader support while any scope is
 * open and turns it back on once the outer one closes.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

/** J5: skinned accessories. */
class SkinnedAccessoryTest {
    @TempDir
    Path game;

    @Test
    void artifactsItemIsBakedOnceAndDrawnAsQuadsFollowingItsJoint() {
        StandInClient client = Frames.client(game);
        client.wear("hands", "artifacts:test_glove", "box:right_arm");
        RenderType glove = Frames.cutout("artifacts:textures/curio/test_glove.png");
        // Counters are read before the first frame so the checks below measure only this test's
        // frames.
        long baked = SkinnedAccessoryModel.bakedModelCount();
        long skinned = AccessoryRenderContext.skinnedPartCount();
        List<Vector3f> still = client.tick("still").vertices(glove);
        // A second still frame shows the mesh is not baked again and that skinnedPartCount rises
        // per frame, giving +2 for two frames.
        client.tick("still");
        assertEquals(baked + 1, SkinnedAccessoryModel.bakedModelCount());
        assertEquals(skinned + 2, AccessoryRenderContext.skinnedPartCount());
        // Twelve triangles, each a quad whose last vertex repeats its third.
        assertEquals(48, still.size());
        // Quad 0 compares vertices 2 and 3, quad 1 compares 6 and 7, and so on up to quad 11.
        for (int quad = 0; quad < 12; quad++) assertEquals(still.get(quad * 4 + 2), still.get(quad * 4 + 3));
        for (int tick = 0; tick < 4; tick++) client.tick("walk");
        List<Vector3f> walking = client.tick("walk").vertices(glove);
        Frames.assertMoved(Frames.skin(client, "Hand_R"), still, walking);
        // Five more walk frames still did not bake again.
        assertEquals(baked + 1, SkinnedAccessoryModel.bakedModelCount());

        // After a reload the next frame bakes the glove once more, giving baked + 2.
        client.reloadResources();
        client.tick("walk");
        assertEquals(baked + 2, SkinnedAccessoryModel.bakedModelCount());
    }

    @Test
    void bakingForcesTheCpuPath() {
        // Compute shaders count as supported before any scope is open.
        assertTrue(ComputeShaderProvider.supportComputeShader());
        try (CpuMeshBakeScope outer = CpuMeshBakeScope.open()) {
            try (CpuMeshBakeScope inner = CpuMeshBakeScope.open()) {
                assertFalse(ComputeShaderProvider.supportComputeShader());
            }
            // Closing the inner scope keeps the outer one in force.
            assertFalse(ComputeShaderProvider.supportComputeShader());
        }
        // With the outer scope closed, support is reported again.
        assertTrue(ComputeShaderProvider.supportComputeShader());
    }
}
