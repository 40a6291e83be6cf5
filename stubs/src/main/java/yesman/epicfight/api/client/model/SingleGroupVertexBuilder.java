package yesman.epicfight.api.client.model;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

/**
 * Stand-in for Epic Fight's SingleGroupVertexBuilder: one mesh vertex (armature-space position in
 * blocks, normal, texture coordinates) weighted wholly to one joint.
 */
public record SingleGroupVertexBuilder(Vector3f position, Vector3f normal, float u, float v, int joint) {
    /**
     * Builds the mesh. Where the device supports compute shaders the mesh is prepared for the GPU
     * skinning path, which draws from its own buffers.
     */
    public static SkinnedMesh loadVertexInformation(List<SingleGroupVertexBuilder> vertices,
                                                    Map<MeshPartDefinition, IntList> indices) {
        return new SkinnedMesh(vertices, indices, ComputeShaderProvider.supportComputeShader());
    }
}
