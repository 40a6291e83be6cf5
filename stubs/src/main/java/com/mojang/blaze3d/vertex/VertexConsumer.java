package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's VertexConsumer: one vertex is a position followed by its attributes. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** A whole entity vertex; overlay and light are packed as (v << 16) | u. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        setUv(u, v);
        setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
        setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
        setNormal(normalX, normalY, normalZ);
    }
}
