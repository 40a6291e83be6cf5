/*
 * Tests ClothMotion and ClothAccessoryModel directly, without a client. settled runs a new
 * ClothMotion for 200 ticks of constant input so its springs reach their targets. The Jacobian
 * tests compare each deform method's analytic Jacobian with central differences. clothVertices
 * renders one robe cube through renderBody into a RecordingBufferSource and counts the vertices it
 * writes.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.main.RecordingBufferSource;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** ClothMotion's springs and pose, and ClothAccessoryModel's weights, Jacobian and subdivision. */
class ClothMotionTest {
    /**
     * The pose is taken at partial tick 1; its second argument is RESTING_CROUCH_ANGLE only when
     * crouch is positive, and NaN otherwise.
     */
    private static ClothMotion.Pose settled(float forward, float side, float crouch) {
        ClothMotion motion = new ClothMotion();
        for (int tick = 0; tick < 200; tick++) motion.tick(forward, side, 0f, 0f, tick, false, 0f, crouch);
        return motion.pose(1f, crouch > 0f ? ClothMotion.RESTING_CROUCH_ANGLE : Float.NaN);
    }

    @Test
    void springsSettleOnTheirTargetsWithinTheirLimits() {
        // Bend target 0.12 * 0.85; segment 3 sways by 0.55 of its bend.
        assertEquals(0.102f * 0.55f, settled(0.12f, 0f, 0f).swayX(), 1e-3f);
        // A forward input of 5 settles at the cap of 0.46 rather than 5 * 0.85 = 4.25.
        assertEquals(0.46f * 0.55f, settled(5f, 0f, 0f).swayX(), 1e-3f);
        // A side input of 0.3 settles as swayZ of -0.3 * 0.35, opposite in sign.
        assertEquals(-0.3f * 0.35f, settled(0f, 0.3f, 0f).swayZ(), 1e-3f);
        ClothMotion.Pose crouched = settled(0f, 0f, 3f);
        // A crouch input of 3 still settles at a crouch amount of 1.
        assertEquals(1f, crouched.crouchAmount(), 1e-4f);
        assertEquals(ClothMotion.RESTING_CROUCH_ANGLE, crouched.crouchBendAngle(), 1e-4f);

        // NaN and infinite inputs must still give a finite pose; the sum is finite only if every
        // term is.
        ClothMotion poisoned = new ClothMotion();
        poisoned.tick(0.2f, 0f, 0f, 0f, Float.NaN, true, Float.POSITIVE_INFINITY, Float.NaN);
        ClothMotion.Pose pose = poisoned.pose(0.5f);
        assertTrue(Float.isFinite(pose.swayX() + pose.swayZ() + pose.crouchAmount() + pose.offsetZ(1f)));
        // A NaN crouch seed leaves crouchAmount at 0, and a seeded bend of -3 comes out as -1.15.
        poisoned.seedCrouch(Float.NaN, 1f);
        assertEquals(0f, poisoned.pose(1f).crouchAmount());
        poisoned.seedCrouch(2f, -3f);
        assertEquals(-1.15f, poisoned.pose(1f).crouchBendAngle());
    }

    @Test
    void wrapRadiansAndInterpolation() {
        // π wraps to -π, so -π is inside the range and π is not.
        assertEquals((float) -Math.PI, ClothMotion.wrapRadians((float) Math.PI), 1e-5f);
        // Two full turns minus 1 wraps back to -1; 6.2831855f is 2π as a float.
        assertEquals(-1f, ClothMotion.wrapRadians(2f * 6.2831855f - 1f), 1e-4f);
        assertEquals(0f, ClothMotion.wrapRadians(Float.NaN));
        ClothMotion motion = new ClothMotion();
        motion.tick(0.3f, 0f, 0f, 0f, 0f, false, 0f);
        // Partial ticks clamp to 0..1, and half way lies between.
        assertEquals(motion.pose(1f).swayX(), motion.pose(7f).swayX());
        assertEquals(motion.pose(1f).swayX() / 2f, motion.pose(0.5f).swayX(), 1e-6f);
        // Partial tick -1 clamps to 0, the state before the single tick, which is at rest.
        assertEquals(0f, motion.pose(-1f).swayX());
    }

    /**
     * field writes the deformed position into its vector argument, so plus and minus hold f(x+h)
     * and f(x-h) after their calls, with h = 1e-3 on one axis at a time.
     */
    private static void assertJacobian(BiConsumer<Vector3f, Matrix3f> field, Vector3f at) {
        Matrix3f jacobian = new Matrix3f();
        field.accept(new Vector3f(at), jacobian);
        for (int axis = 0; axis < 3; axis++) {
            Vector3f plus = new Vector3f(at).setComponent(axis, at.get(axis) + 1e-3f);
            Vector3f minus = new Vector3f(at).setComponent(axis, at.get(axis) - 1e-3f);
            field.accept(plus, new Matrix3f());
            field.accept(minus, new Matrix3f());
            // Central difference (f(x+h) - f(x-h)) / 2h with h = 1e-3, compared with the matching
            // Jacobian column within 2e-2.
            Vector3f numeric = plus.sub(minus).div(2e-3f);
            Vector3f column = jacobian.getColumn(axis, new Vector3f());
            assertEquals(0f, numeric.distance(column), 2e-2f, "column " + axis + " " + numeric + " " + column);
        }
    }

    @Test
    void deformationJacobiansMatchTheirPositions() {
        ClothMotion.Pose walking = settled(0.12f, 0.05f, 0f);
        ClothMotion.Pose crouching = settled(0.06f, 0f, 1f);
        Vector3f at = new Vector3f(0.1f, 0.9f, 0.06f);
        assertJacobian((p, j) -> walking.deform(p.x, p.y, p.z, p, j), at);
        assertJacobian((p, j) -> crouching.deform(p.x, p.y, p.z, p, j), at);
        assertJacobian((p, j) -> ClothAccessoryModel.deform(walking, p.x, p.y, p.z, p, j), at);
        assertJacobian((p, j) -> ClothAccessoryModel.deform(crouching, p.x, p.y, p.z, p, j), new Vector3f(0.1f, 1.1f, -0.1f));
    }

    @Test
    void weightsKeepTheUpperFrontAndBlendTheRest() {
        ClothMotion.Pose walking = settled(0.12f, 0.05f, 0f);
        Vector3f moved = new Vector3f();
        // The Jacobian is passed as null because only the moved position is used here.
        walking.deformMotion(0.1f, 0.9375f, 0.125f, moved, null);
        Vector3f blended = new Vector3f();
        ClothAccessoryModel.deform(walking, 0.1f, 0.9375f, 0.125f, blended, new Matrix3f());
        Vector3f rest = new Vector3f(0.1f, 0.9375f, 0.125f);
        // At y 0.9375, z 0.125 the model applies three quarters of the motion field's
        // displacement: rest + 0.75 * (moved - rest).
        assertEquals(0f, blended.distance(new Vector3f(moved).sub(rest).mul(0.75f).add(rest)), 1e-6f);
        ClothAccessoryModel.deform(walking, 0.1f, 0.7f, -0.05f, blended, new Matrix3f());
        // At y 0.7, z -0.05 the model leaves the point exactly at rest.
        assertEquals(new Vector3f(0.1f, 0.7f, -0.05f), blended);
        // Above the anchor the motion field itself is still.
        walking.deformMotion(0.1f, 0.3f, 0.2f, moved, null);
        assertEquals(new Vector3f(0.1f, 0.3f, 0.2f), moved);
    }

    private static List<Vector3f> clothVertices(float width, float height, float depth) {
        // One cube centred on x and z, running from y 0 to height, with a 64 by 64 texture, as the
        // only child, robe, of body.
        ModelPart body = new ModelPart(List.of(), Map.of("robe", new ModelPart(List.of(
                new ModelPart.Cube(0, 0, -width / 2, 0f, -depth / 2, width, height, depth, 64, 64)), Map.of())));
        RecordingBufferSource buffers = new RecordingBufferSource();
        // The same type instance is used to fetch the buffer and to read the vertices back.
        RenderType type = RenderType.entityCutoutNoCull(null);
        ClothAccessoryModel.renderBody(body, new Matrix4f(), buffers.getBuffer(type), 0, 0, 1f, 1f, 1f, 1f,
                settled(0.12f, 0f, 0f));
        return buffers.vertices(type);
    }

    @Test
    void lowerQuadsAreSubdividedIntoTrianglesAndOthersPassWhole() {
        List<Vector3f> robe = clothVertices(8f, 20f, 4f);
        // More than 24 * 8 vertices shows the 8 by 20 by 4 robe was split; the count stays a
        // multiple of 4 because triangles are written in groups of four vertices.
        assertTrue(robe.size() > 24 * 8 && robe.size() % 4 == 0);
        // Quads wholly above 0.375 blocks, or spanning more than 64 cells, are not split.
        assertEquals(24, clothVertices(8f, 6f, 4f).size());
        assertEquals(24, clothVertices(160f, 20f, 160f).size());
    }
}
