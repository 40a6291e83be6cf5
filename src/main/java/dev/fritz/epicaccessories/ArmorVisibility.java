/*
 * Computes a horizontal widening, about a vertical axis, that lets an accessory show over worn
 * armour. forEquipment picks a declared centre and maximum scale from which chest, legs and feet
 * slots hold items, the skin's slim flag, the accessory slot and the body part, and forPart reads
 * those inputs from the wearer. The overloads taking a ModelPart then walk the model's visible
 * cubes through a PoseStack into ShellBounds, and cap the declared scale so the measured shell
 * just reaches a target clearance. Fit.appendTo applies the result to a matrix.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fritz.epicaccessories.mixin.ModelPartGeometryAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArmorVisibility {
    private ArmorVisibility() {}

    public static Fit forPart(LivingEntity wearer, String slot, String part) {
        if (wearer == null || !AccessoryVisualConfig.armorVisibility()) return Fit.IDENTITY;
        // Slim arms are detected only for client players; any other entity is treated as
        // wide-armed.
        boolean slim = wearer instanceof AbstractClientPlayer player
                && player.getSkin().model() == PlayerSkin.Model.SLIM;
        return forEquipment(
                !wearer.getItemBySlot(EquipmentSlot.CHEST).isEmpty(),
                !wearer.getItemBySlot(EquipmentSlot.LEGS).isEmpty(),
                !wearer.getItemBySlot(EquipmentSlot.FEET).isEmpty(),
                slim, slot, part);
    }

    public static Fit forPart(LivingEntity wearer, String slot, String part, ModelPart body) {
        return forPart(wearer, slot, part, body, new Matrix4f());
    }

    /** Measures the accessory model's shell and limits the requested scale so the shell reaches
     *  at most the target clearance for the joint, taking the renderer's own scale into account. */
    public static Fit forPart(LivingEntity wearer, String slot, String part, ModelPart body,
                              Matrix4f rendererLocal) {
        Fit declared = forPart(wearer, slot, part);
        // An identity fit means the relevant armour slot is empty or the part is not fitted, so
        // measuring is skipped; a null body keeps the declared scale uncapped.
        if (declared.isIdentity() || body == null) return declared;
        // Measuring about the declared centre lets arm shells be judged around the arm's offset
        // axis, for example x = 1 or x = -0.5.
        ShellBounds bounds = new ShellBounds(declared.centerX());
        measure(body, true, new PoseStack(), bounds);
        // Infinite radii mean no single cube was tall enough and enclosed the centre, so a ring
        // built from shorter separate boxes is tried instead.
        if (!Float.isFinite(bounds.radiusX) || !Float.isFinite(bounds.radiusZ)) {
            BandShell band = segmentedBand(bounds.bands, declared.centerX());
            if (band != null) {
                bounds.radiusX = band.radiusX();
                bounds.radiusZ = band.radiusZ();
                declared = new Fit(band.centerX(), declared.scaleX(), declared.scaleZ());
            }
        }
        // Clearances are in model units: 5.2 across the chest, 2.7 for thighs on both axes, and
        // 3.2 elsewhere.
        float targetX = part.equals("Chest") ? 5.2F : part.startsWith("Thigh") ? 2.7F : 3.2F;
        float targetZ = part.startsWith("Thigh") ? 2.7F : 3.2F;
        // The measurement skipped the root part's own transform, so its scale is multiplied in
        // here together with the renderer's scale.
        Vector3f scale = rendererLocal.getScale(new Vector3f());
        return fitToScaledShell(declared, bounds.radiusX, bounds.radiusZ, scale.x * Math.abs(body.xScale),
                scale.z * Math.abs(body.zScale), targetX, targetZ);
    }

    static Fit fitToScaledShell(Fit declared, float radiusX, float radiusZ, float scaleX, float scaleZ,
                                float targetX, float targetZ) {
        // A zero, tiny or non-finite scale gives identity instead of dividing into a huge ratio
        // later.
        if (!Float.isFinite(scaleX) || !Float.isFinite(scaleZ) || scaleX < 0.0001f || scaleZ < 0.0001f) {
            return Fit.IDENTITY;
        }
        return fitToShell(declared, radiusX * scaleX, radiusZ * scaleZ, targetX, targetZ);
    }

    static Fit fitToShell(Fit declared, float radiusX, float radiusZ, float targetX, float targetZ) {
        if (!Float.isFinite(radiusX) || !Float.isFinite(radiusZ)) return declared;
        // The result lies between 1 and the declared scale, so it never shrinks. Example: declared
        // 1.3, target 5.2, radius 4.5 gives 5.2 / 4.5 ≈ 1.156; radius 6 gives 0.87, raised to 1;
        // radius 0 gives infinity, so the declared 1.3 is used.
        float x = Math.max(1f, Math.min(declared.scaleX(), targetX / radiusX));
        float z = Math.max(1f, Math.min(declared.scaleZ(), targetZ / radiusZ));
        // When both axes end at 1 the centre no longer matters, so the shared identity is
        // returned.
        return x == 1f && z == 1f ? Fit.IDENTITY : new Fit(declared.centerX(), x, z);
    }

    /** Finds the smallest ring, centred near the fit centre, that separate boxes form at a common height. */
    static BandShell segmentedBand(List<BandBox> arcs, float fitCenter) {
        BandShell best = null;
        for (BandBox gate : arcs) {
            float y = (gate.minY() + gate.maxY()) * 0.5f;
            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
            for (BandBox box : arcs) {
                // A box counts only if it covers the whole quarter-unit window around the gate's
                // mid-height.
                if (box.minY() > y - 0.125f || box.maxY() < y + 0.125f) continue;
                // Side extents come from boxes crossing the z = 0 plane that lie more than 0.5 to
                // the left or right of the centre; front and back extents come from boxes crossing
                // the centre line.
                if (box.minZ() <= 0f && box.maxZ() >= 0f) {
                    if (box.maxX() < fitCenter - 0.5f) minX = Math.min(minX, box.minX());
                    if (box.minX() > fitCenter + 0.5f) maxX = Math.max(maxX, box.maxX());
                }
                if (box.minX() <= fitCenter && box.maxX() >= fitCenter) {
                    if (box.maxZ() < -0.5f) minZ = Math.min(minZ, box.minZ());
                    if (box.minZ() > 0.5f) maxZ = Math.max(maxZ, box.maxZ());
                }
            }
            if (!Float.isFinite(minX) || !Float.isFinite(maxX)
                    || !Float.isFinite(minZ) || !Float.isFinite(maxZ)) continue;
            float centerX = (minX + maxX) * 0.5f;
            // Reject rings centred away from the fit centre.
            if (Math.abs(centerX - fitCenter) > 1.5f) continue;
            // The Z radius takes the nearer of front and back, because Z is not recentred.
            BandShell candidate = new BandShell(centerX, (maxX - minX) * 0.5f, Math.min(-minZ, maxZ));
            // Comparing radiusX × radiusZ picks the tightest ring; null is returned if no height
            // qualified.
            if (best == null || candidate.radiusX() * candidate.radiusZ() < best.radiusX() * best.radiusZ()) {
                best = candidate;
            }
        }
        return best;
    }

    record BandBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    record BandShell(float centerX, float radiusX, float radiusZ) {}

    /**
     * Follows the same traversal as drawing, but collects bounds. The root's own offset, rotation
     * and scale are not applied; a hidden part skips its whole subtree, while skipDraw still
     * visits children.
     */
    private static void measure(ModelPart part, boolean root, PoseStack pose, ShellBounds bounds) {
        if (!part.visible) return;
        // Pop in finally keeps the shared stack balanced even if compile throws.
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
                    // Bounds are reset for each cube, so every cube is judged on its own.
                    bounds.reset();
                    // compile streams the cube's vertices into ShellBounds; the light, overlay and
                    // colour values are ignored there.
                    cube.compile(pose.last(), bounds, 0, 0, -1);
                    bounds.acceptShell();
                }
            }
            for (ModelPart child : geometry.epicAccessories$children().values()) {
                measure(child, false, pose, bounds);
            }
        } finally {
            pose.popPose();
        }
    }

    /** Tracks per-cube bounds in model units; tall cubes around the centre tighten the shell radii,
     *  shorter ones are kept as band candidates. */
    private static final class ShellBounds implements VertexConsumer {
        private final float centerX;
        private float minX, maxX, minY, maxY, minZ, maxZ;
        /**
         * These stay infinite until some cube qualifies, which callers detect with isFinite.
         */
        private float radiusX = Float.POSITIVE_INFINITY, radiusZ = Float.POSITIVE_INFINITY;
        private final List<BandBox> bands = new ArrayList<>();

        ShellBounds(float centerX) { this.centerX = centerX; }
        void reset() {
            minX = minY = minZ = Float.POSITIVE_INFINITY;
            maxX = maxY = maxZ = Float.NEGATIVE_INFINITY;
        }
        void acceptShell() {
            // Boxes between 0.25 and 2.25 units tall become band candidates; the cap of 128 bounds
            // segmentedBand's nested loop.
            if (bands.size() < 128 && maxY - minY >= 0.25f && maxY - minY <= 2.25f) {
                bands.add(new BandBox(minX, minY, minZ, maxX, maxY, maxZ));
            }
            // A cube tightens the radii only if it is at least 2 units tall and extends more than
            // 0.5 past the centre on both X sides and both Z sides. Each radius takes the nearer
            // side and the smallest value over all cubes.
            if (maxY - minY < 2f || minX >= centerX - 0.5f || maxX <= centerX + 0.5f
                    || minZ >= -0.5f || maxZ <= 0.5f) return;
            radiusX = Math.min(radiusX, Math.min(centerX - minX, maxX - centerX));
            radiusZ = Math.min(radiusZ, Math.min(-minZ, maxZ));
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Pose positions are in blocks; multiplying by 16 gives model units. An empty cube
            // leaves min above max, so its negative height is rejected.
            x *= 16f;
            y *= 16f;
            z *= 16f;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            return this;
        }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    public static Fit forEquipment(boolean chest, boolean legs, boolean feet,
                                   boolean slim, String slot, String part) {
        if (part == null) return Fit.IDENTITY;
        // Slot ids compare case-insensitively, and a null slot matches none of them.
        String id = slot == null ? "" : slot.toLowerCase(Locale.ROOT);
        if (id.equals("back") || id.equals("cape") || id.equals("cloak") || id.equals("robe")) {
            return Fit.IDENTITY;
        }
        // Arm and hand parts need a chest item. Example: a slim Arm_R gives centre -0.5 with
        // scales 1.65 and 1.4, while a wide Hand_L gives centre 1 with 1.4 on both axes.
        if (part.equals("Hand_L") || part.equals("Hand_R")
                || part.equals("Arm_L") || part.equals("Arm_R")) {
            if (!chest) return Fit.IDENTITY;
            float centreX = slim ? 0.5f : 1f;
            return new Fit(part.endsWith("_L") ? centreX : -centreX, slim ? 1.65f : 1.4f, 1.4f);
        }
        if (part.equals("Leg_L") || part.equals("Leg_R")
                || part.equals("Thigh_L") || part.equals("Thigh_R")) {
            // A leg part counts as a thigh when it is named Thigh or the slot is a leg slot;
            // thighs need leggings, and lower legs need a feet item.
            boolean thigh = part.startsWith("Thigh") || id.equals("legs") || id.equals("leg") || id.equals("leggings");
            if (!(thigh ? legs : feet)) return Fit.IDENTITY;
            float scale = thigh ? 1.3f : 1.55f;
            return new Fit(0f, scale, scale);
        }
        if (part.equals("Chest")) {
            // Belts are also fitted over leggings when no chest piece is worn.
            if (!chest && !(id.equals("belt") && legs)) return Fit.IDENTITY;
            return new Fit(0f, 1.3f, 1.6f);
        }
        return Fit.IDENTITY;
    }

    /**
     * centerX is in model units; isIdentity ignores it.
     */
    public record Fit(float centerX, float scaleX, float scaleZ) {
        public static final Fit IDENTITY = new Fit(0f, 1f, 1f);

        public boolean isIdentity() { return scaleX == 1f && scaleZ == 1f; }

        /** Scales the pose's own X and Z about a vertical axis at centerX. */
        public Matrix4f appendTo(Matrix4f pose) {
            if (!isIdentity()) {
                // Dividing by 16 converts the centre to blocks; translate, scale, translate back
                // leaves the axis at centerX fixed.
                pose.translate(centerX / 16f, 0f, 0f).scale(scaleX, 1f, scaleZ).translate(-centerX / 16f, 0f, 0f);
            }
            return pose;
        }
    }
}
