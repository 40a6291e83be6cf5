/*
 * Checks when SkinnedAccessoryModel.render bakes a model and when it reuses a cached one. The
 * cache is static, so it is emptied before each test. bakes() reads one render as the change in
 * bakedModelCount: 0 for a hit, 1 for a new bake. One test changes one input at a time to show
 * what reaches the key; the other fills the cache to pin its size and eviction order.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.RecordingBufferSource;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;

/** SkinnedAccessoryModel's cache key and its least-recently-used eviction. */
class SkinnedCacheTest {
    private static final Armature ARMATURE = new HumanoidArmature();
    private static final OpenMatrix4f[] JOINTS = ARMATURE.pose(Map.of());
    private final RecordingBufferSource buffers = new RecordingBufferSource();

    @BeforeEach
    void clear() {
        // Otherwise entries left by the other test could turn an expected bake into a hit.
        SkinnedAccessoryModel.clearCache();
    }

    /**
     * Each call returns new objects of the same shape: a root cube with one child named gem.
     */
    private static ModelPart part() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("gem", new ModelPart(List.of(new ModelPart.Cube(0, 0, 0f, 0f, 0f, 2f, 2f, 2f, 16, 16)), Map.of()));
        return new ModelPart(List.of(new ModelPart.Cube(0, 0, -1f, -1f, -1f, 2f, 2f, 2f, 16, 16)), children);
    }

    /** How many bakes drawing the part with that rest transform took. */
    private long bakes(ModelPart part, String joint, Matrix4f rest) {
        long before = SkinnedAccessoryModel.bakedModelCount();
        assertTrue(SkinnedAccessoryModel.render(part, joint, rest, new Matrix4f(), new Matrix3f(), ARMATURE, JOINTS,
                buffers.getBuffer(RenderType.entityCutoutNoCull(null)), 0, 0, 1f, 1f, 1f, 1f));
        return SkinnedAccessoryModel.bakedModelCount() - before;
    }

    @Test
    void keyRoundsJitterButSeesEveryChange() {
        ModelPart part = part();
        assertEquals(1, bakes(part, "Chest", new Matrix4f().translation(0.1f, 0f, 0f)));
        // About a millionth of difference, including -0.000001 against 0, rounds to the same key.
        assertEquals(0, bakes(part, "Chest", new Matrix4f().translation(0.1000001f, -0.000001f, 0f)));
        // The root's own pose is not part of the key; a child's pose, visibility and the joint are.
        part.x = 5f;
        assertEquals(0, bakes(part, "Chest", new Matrix4f().translation(0.1f, 0f, 0f)));
        part.getChild("gem").x = 1f;
        assertEquals(1, bakes(part, "Chest", new Matrix4f().translation(0.1f, 0f, 0f)));
        assertEquals(1, bakes(part, "Head", new Matrix4f().translation(0.1f, 0f, 0f)));
        assertEquals(1, bakes(part(), "Head", new Matrix4f().translation(0.1f, 0f, 0f)));
        part.visible = false;
        assertEquals(1, bakes(part, "Head", new Matrix4f().translation(0.1f, 0f, 0f)));
        assertEquals(0, bakes(part, "Head", new Matrix4f().translation(0.1f, 0f, 0f)));

        // render must return false for the joint name Tool_R on this armature and for a NaN in the
        // rest transform.
        assertFalse(SkinnedAccessoryModel.render(part, "Tool_R", new Matrix4f(), new Matrix4f(), new Matrix3f(),
                ARMATURE, JOINTS, buffers.getBuffer(RenderType.entityCutoutNoCull(null)), 0, 0, 1f, 1f, 1f, 1f));
        assertFalse(SkinnedAccessoryModel.render(part, "Chest", new Matrix4f().translation(Float.NaN, 0f, 0f),
                new Matrix4f(), new Matrix3f(), ARMATURE, JOINTS,
                buffers.getBuffer(RenderType.entityCutoutNoCull(null)), 0, 0, 1f, 1f, 1f, 1f));
    }

    @Test
    void leastRecentlyUsedBakeIsEvictedPastTheLimit() {
        List<ModelPart> parts = new ArrayList<>();
        // Equal fresh parts still get one entry each, as parts.get(1) missing at the end shows.
        for (int i = 0; i < 128; i++) parts.add(part());
        parts.forEach(part -> bakes(part, "Chest", new Matrix4f()));
        // Touching the first makes the second the oldest.
        assertEquals(0, bakes(parts.get(0), "Chest", new Matrix4f()));
        // The 129th entry evicts the oldest, parts[1], and keeps parts[0] and parts[127], which
        // pins the limit at 128. With a larger limit nothing would be evicted, and with a smaller
        // one parts[0] would already have missed on the line before.
        assertEquals(1, bakes(part(), "Chest", new Matrix4f()));
        assertEquals(0, bakes(parts.get(0), "Chest", new Matrix4f()));
        assertEquals(0, bakes(parts.get(127), "Chest", new Matrix4f()));
        assertEquals(1, bakes(parts.get(1), "Chest", new Matrix4f()));
    }
}
