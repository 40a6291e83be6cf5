package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

/** The stand-in host's buffers: record, per render type and texture, the vertex positions drawn. */
public final class RecordingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return buffers.computeIfAbsent(type, ignored -> new Recorder());
    }

    /** Positions drawn with that render type, in the order drawn; empty when none. */
    public List<Vector3f> vertices(RenderType type) {
        Recorder recorder = buffers.get(type);
        return recorder == null ? List.of() : List.copyOf(recorder.positions);
    }

    public Map<RenderType, List<Vector3f>> all() {
        Map<RenderType, List<Vector3f>> all = new LinkedHashMap<>();
        buffers.forEach((type, recorder) -> all.put(type, List.copyOf(recorder.positions)));
        return all;
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vector3f> positions = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            positions.add(new Vector3f(x, y, z));
            return this;
        }

        /**
         * Colour, UV, overlay, light and normal are ignored and only positions are recorded,
         * whereas Minecraft's vertex buffers write them all into each vertex.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
