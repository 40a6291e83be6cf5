package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Stand-in for Epic Fight's MathUtils. */
public final class MathUtils {
    private MathUtils() {
    }

    /** Multiplies the matrix onto the top of the stack, its inverse transpose onto the normals. */
    public static void mulStack(PoseStack poses, OpenMatrix4f matrix) {
        Matrix4f mojang = OpenMatrix4f.exportToMojangMatrix(matrix);
        poses.last().pose().mul(mojang);
        poses.last().normal().mul(new Matrix3f(mojang).invert().transpose());
    }
}
