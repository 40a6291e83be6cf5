package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;

/** Stand-in for Epic Fight's OpenMatrix4f: a 4x4 matrix, held here as a JOML matrix. */
public final class OpenMatrix4f {
    private final Matrix4f matrix;

    public OpenMatrix4f(Matrix4f matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    public static Matrix4f exportToMojangMatrix(OpenMatrix4f matrix) {
        return new Matrix4f(matrix.matrix);
    }
}
