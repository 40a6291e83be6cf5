package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Stand-in for Epic Fight's SkinnedMesh: triangles of joint-bound vertices, skinned on the CPU by
 * each joint's posed matrix times its inverse bind matrix.
 */
public final class SkinnedMesh implements Mesh {
    private final List<SingleGroupVertexBuilder> vertices;
    private final Map<MeshPartDefinition, IntList> indices;
    private final boolean computeShader;
    private boolean destroyed;

    SkinnedMesh(List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices,
                boolean computeShader) {
        this.vertices = List.copyOf(vertices);
        this.indices = Map.copyOf(indices);
        this.computeShader = computeShader;
    }

    public void initialize() {
        if (destroyed) throw new IllegalStateException("Mesh used after destroy");
    }

    /**
     * Emits every triangle, three vertices each. A mesh prepared for compute shaders is skinned on
     * the GPU into its own buffers, so nothing reaches the consumer.
     */
    public void drawPosed(PoseStack poses, VertexConsumer output, DrawingFunction function, int light, float red,
                          float green, float blue, float alpha, int overlay, Armature armature,
                          OpenMatrix4f[] joints) {
        if (destroyed) throw new IllegalStateException("Mesh used after destroy");
        if (computeShader) return;
        Matrix4f pose = poses.last().pose();
        Matrix3f normalMatrix = poses.last().normal();
        for (IntList part : indices.values()) {
            for (int index : part) {
                SingleGroupVertexBuilder vertex = vertices.get(index);
                Matrix4f skin = OpenMatrix4f.exportToMojangMatrix(joints[vertex.joint()])
                        .mul(OpenMatrix4f.exportToMojangMatrix(armature.searchJointById(vertex.joint()).getToOrigin()));
                Vector3f position = new Matrix4f(pose).mul(skin).transformPosition(new Vector3f(vertex.position()));
                Vector3f normal = new Matrix3f(normalMatrix).mul(new Matrix3f(skin).invert().transpose())
                        .transform(new Vector3f(vertex.normal()));
                function.draw(output, position, normal, light, red, green, blue, alpha, vertex.u(), vertex.v(), overlay);
            }
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
