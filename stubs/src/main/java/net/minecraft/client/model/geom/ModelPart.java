package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's ModelPart: a posed node of cubes and named children. Offsets and cube
 * coordinates are in pixels (1/16 block); the mod's mixins hook render, copyFrom and
 * translateAndRotate and read the private cubes and children.
 */
public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        setPos(pose.x, pose.y, pose.z);
        setRotation(pose.xRot, pose.yRot, pose.zRot);
    }

    public void copyFrom(ModelPart source) {
        xScale = source.xScale;
        yScale = source.yScale;
        zScale = source.zScale;
        setRotation(source.xRot, source.yRot, source.zRot);
        setPos(source.x, source.y, source.z);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack poses, VertexConsumer output, int light, int overlay) {
        render(poses, output, light, overlay, -1);
    }

    public void render(PoseStack poses, VertexConsumer output, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poses.pushPose();
        translateAndRotate(poses);
        if (!skipDraw) compile(poses.last(), output, light, overlay, color);
        for (ModelPart child : children.values()) child.render(poses, output, light, overlay, color);
        poses.popPose();
    }

    public void translateAndRotate(PoseStack poses) {
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poses.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poses.scale(xScale, yScale, zScale);
    }

    private void compile(PoseStack.Pose pose, VertexConsumer output, int light, int overlay, int color) {
        for (Cube cube : cubes) cube.compile(pose, output, light, overlay, color);
    }

    /** This part and all its descendants, depth first. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    /** A corner of a face: position in pixels and texture coordinates in 0..1. */
    public record Vertex(Vector3f pos, float u, float v) {
    }

    /** One face of a cube, four corners wound about its outward normal. */
    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    /** An axis-aligned box with the usual box texture layout. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        public final Polygon[] polygons = new Polygon[6];

        /**
         * Takes no inflation, mirroring or set of visible faces, unlike Minecraft's Cube, so each
         * box keeps its exact size and always gets all six faces.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float textureWidth, float textureHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + width;
            maxY = y + height;
            maxZ = z + depth;
            float[] min = {minX, minY, minZ};
            float[] max = {maxX, maxY, maxZ};
            float[] size = {width, height, depth};
            // Texture origin of each face, by axis and side: sides, top and bottom, front and back.
            float[][] origin = {
                    {texU, texV + depth, texU + depth + width, texV + depth},
                    {texU + depth, texV, texU + depth + width, texV},
                    {texU + depth, texV + depth, texU + 2 * depth + width, texV + depth}};
            for (int axis = 0; axis < 3; axis++) {
                // b runs along u and c along v: z and y for X faces, x and z for Y faces, x and y
                // for Z faces.
                int b = axis == 0 ? 2 : 0;
                int c = axis == 1 ? 2 : 1;
                for (int side = 0; side < 2; side++) {
                    float plane = side == 0 ? min[axis] : max[axis];
                    float u0 = origin[axis][side * 2];
                    float v0 = origin[axis][side * 2 + 1];
                    Vertex[] corners = new Vertex[4];
                    int[][] steps = side == 0 ? new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}
                            : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                    for (int i = 0; i < 4; i++) {
                        float[] position = new float[3];
                        position[axis] = plane;
                        position[b] = steps[i][0] == 0 ? min[b] : max[b];
                        position[c] = steps[i][1] == 0 ? min[c] : max[c];
                        corners[i] = new Vertex(new Vector3f(position[0], position[1], position[2]),
                                (u0 + steps[i][0] * size[b]) / textureWidth,
                                (v0 + steps[i][1] * size[c]) / textureHeight);
                    }
                    Vector3f normal = new Vector3f();
                    normal.setComponent(axis, side == 0 ? -1.0F : 1.0F);
                    polygons[axis * 2 + side] = new Polygon(corners, normal);
                }
            }
        }

        /** Emits the six faces, four vertices each, positions in pixels / 16 through the pose. */
        public void compile(PoseStack.Pose pose, VertexConsumer output, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            for (Polygon polygon : polygons) {
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal()));
                for (Vertex vertex : polygon.vertices()) {
                    Vector3f position = matrix.transformPosition(new Vector3f(vertex.pos()).div(16.0F));
                    output.addVertex(position.x, position.y, position.z, color, vertex.u(), vertex.v(),
                            overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
