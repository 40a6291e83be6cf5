/*
 * Turns a vanilla ModelPart tree into an Epic Fight SkinnedMesh bound to one joint, then draws
 * that mesh posed by the current armature. render looks up a static cache keyed by joint name, a
 * rounded rest transform and a snapshot of the part tree. On a miss it bakes the tree through the
 * joint's vanilla part transformer and stores the result. The cache and the bake counter are
 * static state shared by every call. Evicted or cleared meshes are destroyed, so a mesh from this
 * cache must not be used after eviction or clearCache.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fritz.epicaccessories.mixin.ModelPartGeometryAccessor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelTransformer;
import yesman.epicfight.api.client.model.transformer.VanillaModelTransformer;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Projects baked accessory cubes through Epic Fight's skinned accessory path. */
public final class SkinnedAccessoryModel {
    /**
     * Once a put makes the cache hold more than 128 entries, the least recently used entry is
     * evicted and its mesh destroyed.
     */
    private static final int CACHE_LIMIT = 128;
    /**
     * Transform entries are rounded to 1/100000. For example, 0.123456 × 100000 = 12345.6, which
     * rint makes 12346, giving 0.12346. Tiny float noise therefore maps to the same key.
     */
    private static final double TRANSFORM_PRECISION = 100_000d;
    private static final MeshPartDefinition PART =
            VanillaModelTransformer.VanillaMeshPartDefinition.of("accessory");
    /**
     * Access order (true) makes get move an entry to the end, so the iterator's first entry is
     * always the least recently used.
     */
    private static final Map<CacheKey, BakedModel> CACHE = new LinkedHashMap<>(32, .75f, true);
    /**
     * Counts every bake, including entries later evicted; clearCache does not reset it.
     */
    private static long bakedModels;

    private SkinnedAccessoryModel() {}

    public static boolean isCpuBakeActive() {
        return CpuMeshBakeScope.isActive();
    }

    /**
     * Returns false without drawing when the joint has no transformer or the rest transform holds
     * a non-finite value. Otherwise it returns true, even when the baked model is empty and
     * nothing is drawn.
     */
    public static boolean render(ModelPart root, String jointName, Matrix4f restTransform,
                                 Matrix4f basePose, Matrix3f baseNormal, Armature armature,
                                 OpenMatrix4f[] joints, VertexConsumer output, int light, int overlay,
                                 float red, float green, float blue, float alpha) {
        var transformer = transformer(jointName);
        if (transformer == null) return false;
        Matrix4f stableRest = stableTransform(restTransform);
        if (stableRest == null) return false;
        // The snapshot records part poses, visibility and cube lists. A model whose parts change
        // therefore yields a different key and a fresh bake.
        CacheKey key = new CacheKey(jointName, stableRest, snapshot(root, true));
        BakedModel baked = CACHE.get(key);
        if (baked == null) {
            baked = bake(key.root, stableRest, transformer);
            CACHE.put(key, baked);
            bakedModels++;
            // Eviction happens after the new entry is put, so the entry just baked is never the
            // one removed.
            if (CACHE.size() > CACHE_LIMIT) {
                Iterator<Map.Entry<CacheKey, BakedModel>> oldest = CACHE.entrySet().iterator();
                BakedModel discarded = oldest.next().getValue();
                oldest.remove();
                discarded.destroy();
            }
        }
        if (baked.mesh != null) {
            // The caller's pose and normal matrices seed a fresh stack, so the caller's own
            // PoseStack is left untouched.
            PoseStack poses = new PoseStack();
            poses.last().pose().set(basePose);
            poses.last().normal().set(baseNormal);
            baked.mesh.initialize();
            // Wraps output so the triangles drawPosed emits reach it as quads. finish is called
            // only after the whole mesh has been drawn.
            TriangleQuadConsumer quadsFromTriangles = new TriangleQuadConsumer(output);
            baked.mesh.drawPosed(poses, quadsFromTriangles, Mesh.DrawingFunction.NEW_ENTITY, light,
                    red, green, blue, alpha, overlay, armature, joints);
            quadsFromTriangles.finish();
        }
        return true;
    }

    /**
     * Destroys every cached mesh before emptying the map; the bake counter is kept.
     */
    public static void clearCache() {
        CACHE.values().forEach(BakedModel::destroy);
        CACHE.clear();
    }

    public static long bakedModelCount() {
        return bakedModels;
    }

    /**
     * Returns null if any of the 16 entries is NaN or infinite. Otherwise each entry is rounded;
     * for example, -0.000001 becomes -0.1, rint gives -0.0, and the result is folded to 0.
     */
    private static Matrix4f stableTransform(Matrix4f transform) {
        float[] raw = transform.get(new float[16]);
        for (int i = 0; i < raw.length; i++) {
            if (!Float.isFinite(raw[i])) return null;
            float rounded = (float) (Math.rint(raw[i] * TRANSFORM_PRECISION) /
                    TRANSFORM_PRECISION);
            raw[i] = rounded == 0f ? 0f : rounded; // fold -0 into 0 so equal transforms share a cache key
        }
        return new Matrix4f().set(raw);
    }

    /**
     * Maps Epic Fight joint names to vanilla part transformers. Any other name returns null, which
     * makes render return false.
     */
    private static HumanoidModelTransformer.PartTransformer<ModelPart.Cube> transformer(
            String jointName) {
        return switch (jointName) {
            case "Chest" -> VanillaModelTransformer.CHEST;
            case "Head" -> VanillaModelTransformer.HEAD;
            case "Hand_R" -> VanillaModelTransformer.RIGHT_ARM;
            case "Hand_L" -> VanillaModelTransformer.LEFT_ARM;
            case "Leg_R" -> VanillaModelTransformer.RIGHT_LEG;
            case "Leg_L" -> VanillaModelTransformer.LEFT_LEG;
            default -> null;
        };
    }

    /**
     * When no cube produces vertices (for example, every part is invisible), it returns a
     * BakedModel with a null mesh. That empty result is still cached, so it is not rebaked.
     */
    private static BakedModel bake(PartState root, Matrix4f restTransform,
                                   HumanoidModelTransformer.PartTransformer<ModelPart.Cube> transformer) {
        List<SingleGroupVertexBuilder> vertexInformation = new ArrayList<>();
        Map<MeshPartDefinition, IntList> indexInformation = new LinkedHashMap<>();
        PoseStack poses = new PoseStack();
        // Conjugates the rest transform by a 16× scale, so a transform written in block units acts
        // on cube coordinates in pixels. A rest translation of 0.5 moves a vertex at the origin 8
        // pixels.
        Matrix4f pixelSpace = new Matrix4f().scaling(16f).mul(restTransform).scale(1f / 16f);
        poses.last().pose().set(pixelSpace);
        // Taking the inverse transpose of the upper-left 3×3 keeps normals perpendicular to faces
        // under non-uniform scale.
        poses.last().normal().set(pixelSpace).invert().transpose();

        // The root flag stops the root's own pose being applied. One IndexCounter is shared
        // through the recursion so vertex indices keep counting across parts.
        bakePart(root, true, poses, transformer, vertexInformation, indexInformation,
                new HumanoidModelTransformer.PartTransformer.IndexCounter());
        if (vertexInformation.isEmpty()) return new BakedModel(null);
        // CpuMeshBakeScope stays open only while the vertex data is loaded, so isCpuBakeActive
        // reports true for that span. Try-with-resources closes it even if loading throws.
        try (CpuMeshBakeScope ignored = CpuMeshBakeScope.open()) {
            return new BakedModel(SingleGroupVertexBuilder.loadVertexInformation(vertexInformation,
                    indexInformation));
        }
    }

    private static void bakePart(PartState part, boolean root, PoseStack poses,
                                 HumanoidModelTransformer.PartTransformer<ModelPart.Cube> transformer,
                                 List<SingleGroupVertexBuilder> vertexInformation,
                                 Map<MeshPartDefinition, IntList> indexInformation,
                                 HumanoidModelTransformer.PartTransformer.IndexCounter counter) {
        // An invisible part drops its whole subtree, children included.
        if (!part.visible) return;
        // Pop is in finally so one part's transform never leaks into its siblings, even when
        // baking throws.
        poses.pushPose();
        try {
            if (!root) {
                poses.translate(part.x, part.y, part.z);
                // Rotations are composed in the Z, Y, X order that JOML's rotationZYX builds.
                poses.mulPose(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
                poses.scale(part.xScale, part.yScale, part.zScale);
            }
            // skipDraw hides only this part's own cubes; its children are still baked.
            if (!part.skipDraw) {
                for (ModelPart.Cube cube : part.cubes) {
                    transformer.bakeCube(poses, PART, cube, vertexInformation, indexInformation,
                            counter);
                }
            }
            for (PartState child : part.children) {
                bakePart(child, false, poses, transformer, vertexInformation, indexInformation,
                        counter);
            }
        } finally {
            poses.popPose();
        }
    }

    /**
     * List.copyOf makes shallow, immutable copies of the cube and child lists, so later changes to
     * the live ModelPart's lists cannot alter a key already in the cache.
     */
    private static PartState snapshot(ModelPart part, boolean root) {
        var accessor = (ModelPartGeometryAccessor) part;
        List<ModelPart.Cube> cubes = List.copyOf(accessor.epicAccessories$cubes());
        Map<String, ModelPart> sourceChildren = accessor.epicAccessories$children();
        List<PartState> children = new ArrayList<>(sourceChildren.size());
        for (ModelPart child : sourceChildren.values()) children.add(snapshot(child, false));
        // The root's pose is reset to identity; children keep their own pose.
        return new PartState(part, root ? 0f : part.x, root ? 0f : part.y, root ? 0f : part.z,
                root ? 0f : part.xRot, root ? 0f : part.yRot, root ? 0f : part.zRot,
                root ? 1f : part.xScale, root ? 1f : part.yScale, root ? 1f : part.zScale,
                part.visible, part.skipDraw, cubes, List.copyOf(children));
    }

    /**
     * Record equality and hashing over every component let the whole tree act as part of the cache
     * key.
     */
    private record PartState(ModelPart identity, float x, float y, float z, float xRot, float yRot,
                             float zRot, float xScale, float yScale, float zScale, boolean visible,
                             boolean skipDraw, List<ModelPart.Cube> cubes,
                             List<PartState> children) {
    }

    /**
     * mesh is null when the tree produced no vertices.
     */
    private record BakedModel(SkinnedMesh mesh) {
        void destroy() {
            if (mesh != null) mesh.destroy();
        }
    }

    /**
     * The hash is computed once in the constructor because a key is built and looked up on every
     * render call.
     */
    private static final class CacheKey {
        final String joint;
        final float[] transform;
        final PartState root;
        final int hash;

        CacheKey(String joint, Matrix4f transform, PartState root) {
            this.joint = joint;
            this.transform = transform.get(new float[16]);
            this.root = root;
            int value = 31 * joint.hashCode() + Arrays.hashCode(this.transform);
            hash = 31 * value + root.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Arrays.equals compares floats by their bit patterns, which treats -0 and 0 as
            // different; stableTransform folds -0 for this reason.
            return this == other || other instanceof CacheKey key && joint.equals(key.joint) &&
                    Arrays.equals(transform, key.transform) && root.equals(key.root);
        }
    }
}
