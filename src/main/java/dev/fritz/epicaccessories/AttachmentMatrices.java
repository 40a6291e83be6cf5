/*
 * Builds JOML matrices that place an accessory on a posed armature joint.
 */
package dev.fritz.epicaccessories;

import org.joml.Matrix4f;

public final class AttachmentMatrices {
    private AttachmentMatrices() {
    }

    public static Matrix4f vanillaToArmature() {
        // Maps a point (x, y, z) to (-x, 1.5 - y, z), so y = 1.5 goes to 0.
        return new Matrix4f()
                .translation(0.0F, 1.5F, 0.0F)
                .scale(-1.0F, -1.0F, 1.0F);
    }

    public static Matrix4f attach(Matrix4f base, Matrix4f posedJoint, Matrix4f inverseBind,
                                  Matrix4f rendererTransform, float pivotX, float pivotY, float pivotZ) {
        // Copies base so the caller's matrix is not changed; the pivot is divided by 16, so a
        // pivot of 8 becomes 0.5.
        return new Matrix4f(base)
                .mul(posedJoint)
                .mul(inverseBind)
                .mul(vanillaToArmature())
                .mul(rendererTransform)
                .translate(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F);
    }
}
