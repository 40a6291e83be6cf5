/*
 * Draws a model part tree through ClothConsumer, which buffers cube vertices into quads, splits
 * each quad outside the upper-front region into a 1/8-block grid by polygon clipping, and emits
 * every vertex through deform. deform blends the ClothMotion displacement by a smooth region
 * weight and tracks the blend's Jacobian, so emit can transform normals by its inverse transpose.
 * Each vertex is held until the next one starts, so renderBody must call finish after the
 * traversal.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fritz.epicaccessories.mixin.ModelPartGeometryAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a model part's cubes through a cloth deformation. Quads in the lower and rear region are
 * subdivided and displaced by the motion field; a smooth weight keeps the upper front close to the torso.
 */
public final class ClothAccessoryModel {
    private ClothAccessoryModel() {}

    public static void renderBody(ModelPart body, Matrix4f attached, VertexConsumer output,
                                  int light, int overlay, float red, float green, float blue, float alpha,
                                  ClothMotion.Pose motion) {
        if (!body.visible) return;
        // Packs ARGB with alpha in the top byte; for example, red = 1 puts 255 in bits 16 to 23.
        int color = Math.round(alpha * 255f) << 24
                | Math.round(red * 255f) << 16
                | Math.round(green * 255f) << 8
                | Math.round(blue * 255f);
        // A single consumer serves the whole traversal; its four-vertex buffer works across cubes
        // because every face adds exactly four vertices.
        ClothConsumer consumer = new ClothConsumer(output, attached, motion, light, overlay, color);
        renderPart(body, true, new PoseStack(), consumer, light, overlay, color);
        // Without this flush the last vertex, and with it the final face, would never be drawn.
        consumer.finish();
    }

    private static void renderPart(ModelPart part, boolean root, PoseStack pose, ClothConsumer output,
                                   int light, int overlay, int color) {
        // A hidden part skips its subtree; the root's own offset, rotation and scale are not
        // applied, while children get theirs.
        if (!part.visible) return;
        pose.pushPose();
        try {
            if (!root) {
                pose.translate(part.x / 16f, part.y / 16f, part.z / 16f);
                pose.mulPose(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
                pose.scale(part.xScale, part.yScale, part.zScale);
            }
            ModelPartGeometryAccessor geometry = (ModelPartGeometryAccessor) part;
            if (!part.skipDraw) {
                for (ModelPart.Cube cube : geometry.epicAccessories$cubes()) {
                    cube.compile(pose.last(), output, light, overlay, color);
                }
            }
            for (ModelPart child : geometry.epicAccessories$children().values()) {
                renderPart(child, false, pose, output, light, overlay, color);
            }
        } finally {
            pose.popPose();
        }
    }

    public static void deform(ClothMotion.Pose motion, float x, float y, float z,
                              Vector3f position, Matrix3f jacobian) {
        // Inputs are in block units. The weight is full at z ≥ 0.25 or at y ≥ 1.125, and zero only
        // for points with z ≤ 0 and y ≤ 0.75. Example: z = 0.125 and y = 0.75 give rearT 0.5, rear
        // 0.5, lower 0, weight 0.5.
        float rearT = clamp01(z * 4f);
        float lowerT = clamp01((y - 0.75f) / 0.375f);
        float rear = smooth(rearT);
        float lower = smooth(lowerT);
        float weight = rear + (1f - rear) * lower;
        // Chain rule through each clamp and smoothstep; the weight has no X gradient. At the clamp
        // limits smoothDerivative is already 0, so the gradient stays continuous.
        float gradientY = (1f - rear) * smoothDerivative(lowerT) / 0.375f;
        float gradientZ = (1f - lower) * smoothDerivative(rearT) * 4f;

        // The motion writes the full displaced position and its Jacobian, which are then scaled
        // back by the weight.
        motion.deformMotion(x, y, z, position, jacobian);
        float dx = position.x - x;
        float dy = position.y - y;
        float dz = position.z - z;
        position.set(x + weight * dx, y + weight * dy, z + weight * dz);

        // J' = W J + (1-W)I + (p-x0) grad(W)^T, the Jacobian of the weighted blend.
        jacobian.scale(weight);
        jacobian.m00 += 1f - weight;
        jacobian.m11 += 1f - weight;
        jacobian.m22 += 1f - weight;
        jacobian.m10 += dx * gradientY;
        jacobian.m11 += dy * gradientY;
        jacobian.m12 += dz * gradientY;
        jacobian.m20 += dx * gradientZ;
        jacobian.m21 += dy * gradientZ;
        jacobian.m22 += dz * gradientZ;
        // The crouch bend runs after the blend, so the weight does not scale it.
        motion.bendCrouch(position, jacobian);
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Smoothstep 3t² - 2t³; smoothDerivative is its derivative 6t(1 - t).
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    private static float smoothDerivative(float t) { return 6f * t * (1f - t); }

    private record Point(float x, float y, float z, float u, float v,
                         float nx, float ny, float nz) {
        float coordinate(int axis) { return axis == 0 ? x : axis == 1 ? y : z; }

        /**
         * Snapping the clipped coordinate exactly to the boundary stops rounding in lerp from
         * leaking across cell edges.
         */
        Point onPlane(int axis, float value) {
            return new Point(axis == 0 ? value : x,
                    axis == 1 ? value : y,
                    axis == 2 ? value : z,
                    u, v, nx, ny, nz);
        }

        /**
         * All attributes are interpolated linearly; normals come out unnormalised, and emit
         * normalises them.
         */
        Point lerp(Point other, float fraction) {
            return new Point(x + (other.x - x) * fraction,
                    y + (other.y - y) * fraction,
                    z + (other.z - z) * fraction,
                    u + (other.u - u) * fraction,
                    v + (other.v - v) * fraction,
                    nx + (other.nx - nx) * fraction,
                    ny + (other.ny - ny) * fraction,
                    nz + (other.nz - nz) * fraction);
        }
    }

    /**
     * Collects the attributes that Cube.compile sends; per-vertex colour and the packed UV
     * channels are dropped, and the consumer's own light, overlay and colour are used instead.
     */
    private static final class ClothConsumer implements VertexConsumer {
        final VertexConsumer output;
        final Matrix4f attached;
        final Matrix3f normal;
        final ClothMotion.Pose motion;
        final int light, overlay, color;
        final List<Point> quad = new ArrayList<>(4);
        float x, y, z, u, v, nx, ny, nz;
        final Vector3f position = new Vector3f();
        final Vector3f n = new Vector3f();
        final Matrix3f jacobian = new Matrix3f();
        boolean pending;

        ClothConsumer(VertexConsumer output, Matrix4f attached, ClothMotion.Pose motion,
                      int light, int overlay, int color) {
            this.output = output;
            this.attached = attached;
            // Normals of the attached space need the inverse transpose of its 3×3 part to stay
            // perpendicular under non-uniform scale.
            this.normal = new Matrix3f(attached).invert().transpose();
            this.motion = motion;
            this.light = light;
            this.overlay = overlay;
            this.color = color;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // UV and normal arrive after addVertex, so the previous vertex is complete only when
            // the next one begins.
            finish();
            this.x = x; this.y = y; this.z = z;
            pending = true;
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }

        void finish() {
            if (!pending) return;
            quad.add(new Point(x, y, z, u, v, nx, ny, nz));
            pending = false;
            // Cube faces arrive as four vertices; each complete quad is drawn.
            if (quad.size() == 4) {
                drawQuad();
                quad.clear();
            }
        }

        private void drawQuad() {
            float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            for (Point p : quad) {
                // A non-finite vertex drops the whole face.
                if (!Float.isFinite(p.x + p.y + p.z)) return;
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], p.coordinate(axis));
                    max[axis] = Math.max(max[axis], p.coordinate(axis));
                }
            }
            // Faces lying entirely in the top 0.375 block, or both in front and above y = 0.75,
            // are emitted without splitting.
            if (max[1] <= 0.375f || (max[2] <= 0f && max[1] <= 0.75f)) {
                quad.forEach(this::emit);
                return;
            }
            int cells = 1;
            for (int axis = 0; axis < 3; axis++) {
                // Counts the 1/8-block cells spanned on this axis; for example, 0.3 to 0.6 gives
                // ceil(4.8) - floor(2.4) = 5 - 2 = 3.
                int count = (int) Math.ceil(max[axis] * 8f) - (int) Math.floor(min[axis] * 8f);
                if (count > 64) {
                    // Too many cells: emit the quad without splitting it.
                    quad.forEach(this::emit);
                    return;
                }
                cells *= Math.max(1, count);
                // The total cell count is capped at 4096, with a face that exceeds it drawn whole.
                if (cells > 4096) {
                    quad.forEach(this::emit);
                    return;
                }
            }
            subdivide(quad, 0);
        }

        /**
         * Recursively clips the polygon into slabs on X, then Y, then Z, and at axis 3
         * triangulates each resulting cell piece. Pieces with fewer than three points were clipped
         * away and are dropped.
         */
        private void subdivide(List<Point> polygon, int axis) {
            if (polygon.size() < 3) return;
            if (axis == 3) {
                // Fan from the root giving the best-shaped triangles; each triangle is emitted as a
                // quad with a repeated last vertex.
                int root = bestFanRoot(polygon);
                int count = polygon.size();
                for (int i = 1; i + 1 < count; i++) {
                    Point a = polygon.get(root);
                    Point b = polygon.get((root + i) % count);
                    Point c = polygon.get((root + i + 1) % count);
                    float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
                    float acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
                    float cx = aby * acz - abz * acy;
                    float cy = abz * acx - abx * acz;
                    float cz = abx * acy - aby * acx;
                    // Skips near-zero-area slivers that clipping leaves at cell corners.
                    if (cx * cx + cy * cy + cz * cz <= 1.0e-16f) continue;
                    emit(a);
                    emit(b);
                    emit(c);
                    emit(c);
                }
                return;
            }
            float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
            for (Point p : polygon) {
                min = Math.min(min, p.coordinate(axis));
                max = Math.max(max, p.coordinate(axis));
            }
            // Example: 0.3 to 0.35 gives first 2 and last 2, so the polygon fits one cell and this
            // axis is not split.
            int first = (int) Math.floor(min * 8f), last = (int) Math.ceil(max * 8f) - 1;
            if (last <= first || max - min < 0.0000001f) {
                subdivide(polygon, axis + 1);
                return;
            }
            for (int cell = first; cell <= last; cell++) {
                List<Point> clipped = clip(polygon, axis, cell / 8f, true);
                clipped = clip(clipped, axis, (cell + 1) / 8f, false);
                subdivide(clipped, axis + 1);
            }
        }

        /**
         * Scores each possible fan root by its worst triangle, using squared cross product over
         * squared edge-length sum, a ratio that ignores size. The root with the best worst case
         * wins; roots giving only degenerate triangles are skipped, and 0 is the default.
         */
        private int bestFanRoot(List<Point> polygon) {
            int best = 0;
            float bestScore = -1f;
            int count = polygon.size();
            for (int root = 0; root < count; root++) {
                float score = Float.POSITIVE_INFINITY;
                boolean valid = false;
                Point a = polygon.get(root);
                for (int i = 1; i + 1 < count; i++) {
                    Point b = polygon.get((root + i) % count);
                    Point c = polygon.get((root + i + 1) % count);
                    float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
                    float acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
                    float bcx = c.x - b.x, bcy = c.y - b.y, bcz = c.z - b.z;
                    float cx = aby * acz - abz * acy;
                    float cy = abz * acx - abx * acz;
                    float cz = abx * acy - aby * acx;
                    float area = cx * cx + cy * cy + cz * cz;
                    if (area <= 1.0e-16f) continue;
                    float edges = abx * abx + aby * aby + abz * abz
                            + acx * acx + acy * acy + acz * acz
                            + bcx * bcx + bcy * bcy + bcz * bcz;
                    float triangleScore = area / (edges * edges);
                    score = Math.min(score, triangleScore);
                    valid = true;
                }
                if (valid && score > bestScore) {
                    bestScore = score;
                    best = root;
                }
            }
            return best;
        }

        /**
         * One Sutherland–Hodgman pass against a single axis plane; keepAbove keeps points at or
         * above the boundary, and points exactly on it count as inside.
         */
        private List<Point> clip(List<Point> points, int axis, float boundary, boolean keepAbove) {
            if (points.isEmpty()) return points;
            List<Point> result = new ArrayList<>(6);
            Point previous = points.get(points.size() - 1);
            float previousCoordinate = previous.coordinate(axis);
            boolean previousInside = keepAbove ? previousCoordinate >= boundary : previousCoordinate <= boundary;
            for (Point next : points) {
                float nextCoordinate = next.coordinate(axis);
                boolean nextInside = keepAbove ? nextCoordinate >= boundary : nextCoordinate <= boundary;
                if (nextInside != previousInside) {
                    // Inside flags differ only when the coordinates lie on opposite sides, so the
                    // denominator is never zero.
                    float fraction = (boundary - previousCoordinate) / (nextCoordinate - previousCoordinate);
                    result.add(previous.lerp(next, fraction).onPlane(axis, boundary));
                }
                if (nextInside) result.add(next);
                previous = next;
                previousCoordinate = nextCoordinate;
                previousInside = nextInside;
            }
            return result;
        }

        private void emit(Point p) {
            ClothAccessoryModel.deform(motion, p.x, p.y, p.z, position, jacobian);
            n.set(p.nx, p.ny, p.nz);
            // Normals use the inverse transpose of the deformation Jacobian only when it is
            // invertible; otherwise the undeformed normal is kept.
            float determinant = jacobian.determinant();
            if (Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-6f) {
                jacobian.invert().transpose().transform(n);
            }
            if (!Float.isFinite(position.x + position.y + position.z)) {
                position.set(p.x, p.y, p.z); // fall back to the undeformed position
            }
            // The deformed point is moved into attached space and the normal by the matching
            // normal matrix.
            attached.transformPosition(position);
            normal.transform(n);
            if (Float.isFinite(n.x + n.y + n.z) && n.lengthSquared() > 1.0e-10f) {
                n.normalize();
            } else {
                n.set(0f, 0f, 1f); // fall back to a default normal
            }
            // Each emitted vertex gets the uniform packed colour, the point's UV, and the
            // consumer's overlay and light.
            output.addVertex(position.x, position.y, position.z, color, p.u, p.v,
                    overlay, light, n.x, n.y, n.z);
        }
    }
}
