package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes a triangle stream on as quads for the entity render types: each complete triangle is
 * emitted with its last vertex repeated, as ClothAccessoryModel emits its triangles.
 */
final class TriangleQuadConsumer implements VertexConsumer {
    private final VertexConsumer output;
    private final Vertex[] triangle = new Vertex[3];
    private int count;
    private float x, y, z, u, v, nx, ny, nz;
    private int color = -1, overlay, light;
    private boolean pending;

    TriangleQuadConsumer(VertexConsumer output) {
        this.output = output;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        // A vertex's attributes arrive after its addVertex call, so each vertex is complete only
        // when the next one starts or finish() runs.
        finish();
        this.x = x; this.y = y; this.z = z;
        pending = true;
        return this;
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        color = alpha << 24 | red << 16 | green << 8 | blue;
        return this;
    }
    @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { overlay = v << 16 | u; return this; }
    @Override public VertexConsumer setUv2(int u, int v) { light = v << 16 | u; return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }

    void finish() {
        if (!pending) return;
        pending = false;
        triangle[count++] = new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        if (count == 3) {
            emit(triangle[0]);
            emit(triangle[1]);
            emit(triangle[2]);
            emit(triangle[2]);
            count = 0;
        }
    }

    private void emit(Vertex p) {
        output.addVertex(p.x, p.y, p.z, p.color, p.u, p.v, p.overlay, p.light, p.nx, p.ny, p.nz);
    }

    private record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float nx, float ny, float nz) {
    }
}
