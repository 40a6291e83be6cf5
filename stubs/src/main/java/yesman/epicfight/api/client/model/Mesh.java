package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/** Stand-in for Epic Fight's Mesh: only its drawing functions. */
public interface Mesh {
    /** Writes one posed vertex to the consumer. */
    @FunctionalInterface
    interface DrawingFunction {
        /** A whole entity vertex, colour packed as ARGB. */
        DrawingFunction NEW_ENTITY = (output, position, normal, light, red, green, blue, alpha, u, v, overlay) ->
                output.addVertex(position.x, position.y, position.z,
                        Math.round(alpha * 255.0F) << 24 | Math.round(red * 255.0F) << 16
                                | Math.round(green * 255.0F) << 8 | Math.round(blue * 255.0F),
                        u, v, overlay, light, normal.x, normal.y, normal.z);

        void draw(VertexConsumer output, Vector3f position, Vector3f normal, int light, float red, float green,
                  float blue, float alpha, float u, float v, int overlay);
    }
}
