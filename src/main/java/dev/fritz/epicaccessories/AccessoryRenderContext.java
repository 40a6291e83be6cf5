/*
 * Keeps a per-thread chain of render contexts that attach Curios accessory model parts to an Epic
 * Fight armature while one mesh is drawn. open makes a context current, capturing the base pose,
 * the posed joint matrices and the view angles. render or renderOriginal then seeds a fresh map
 * from the parent humanoid model's parts to joint names, runs the accessory renderer, and restores
 * the previous per-item state in a finally block. While that renderer runs, the static hooks
 * transform, renderSkinned and transformDirectHead read the current context and replace the
 * PoseStack top with a joint-attached matrix. captureFallback must run before those hooks, and
 * close reinstates the outer context.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.compat.curiosapi.CuriosCompat;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Thread-scoped transform state for Curios renderers on one Epic Fight mesh.
 * <p>
 * Nested contexts preserve and restore the outer context when closed.
 */
public final class AccessoryRenderContext implements AutoCloseable {
    /**
     * Innermost open context on the rendering thread; each context keeps the one it replaced in
     * previous, so closing contexts walks back out one level at a time.
     */
    private static final ThreadLocal<AccessoryRenderContext> CURRENT = new ThreadLocal<>();
    /**
     * Diagnostic counters shared by every context and thread; they only increase here and are
     * never reset.
     */
    private static long transformedParts;
    private static long renderedItems;
    private static long skinnedParts;

    /**
     * Joint names in id order for the standard humanoid armature; the constructor checks that all
     * 20 names resolve to exactly these indices.
     */
    private static final String[] HUMANOID_JOINTS = {
            "Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L",
            "Torso", "Chest", "Head", "Shoulder_R", "Arm_R", "Hand_R",
            "Tool_R", "Elbow_R", "Shoulder_L", "Arm_L", "Hand_L",
            "Tool_L", "Elbow_L"
    };

    /**
     * Links a model part to a joint. pivot is the part's initial pose, optionally shifted on Y,
     * and copiedPose is the part's pose when bound, so later moves by the accessory renderer
     * become offsets from it; canonicalPose makes transform attach at the pivot alone.
     */
    private record Binding(
            String jointName,
            PartPose pivot,
            PartPose copiedPose,
            boolean canonicalPose
    ) {}

    private final LivingEntityPatch<LivingEntity> patch;
    private final LivingEntity entity;
    private final CuriosLayer<LivingEntity, EntityModel<LivingEntity>> original;
    /**
     * Posed joint matrices indexed by joint id; every lookup checks the id against this array's
     * length before reading.
     */
    private final OpenMatrix4f[] joints;
    /**
     * Copies of the stack top at open time, so pushes made later by accessory renderers cannot
     * change the entity transform used for attachment.
     */
    private final Matrix4f basePose;
    private final Matrix3f baseNormal;
    private final float age;
    private final float yaw;
    private final float pitch;
    private final float partialTick;

    private final AccessoryRenderContext previous;
    /**
     * Inverse of the pose captured by captureFallback; multiplying it by a later stack top
     * isolates the transform the accessory renderer added since then.
     */
    private Matrix4f inverseFallback;
    /**
     * Identity-keyed part-to-joint map for the item being drawn; it is null outside render and
     * renderOriginal, and a null map makes every hook return false.
     */
    private Map<ModelPart, Binding> bindings;
    /**
     * Set only while an item picked for skinned rendering is drawn; otherwise renderSkinned
     * declines every part except Chest cloth.
     */
    private boolean skinnedArtifacts;
    /**
     * Slot identifier of the current non-empty item; when set outside garment scope,
     * ArmorVisibility adds its adjustment to each attached matrix.
     */
    private String visualSlot;
    /**
     * garmentScope marks robe-like items, which skip ArmorVisibility; clothPose, when present,
     * sends Chest-bound parts to cloth rendering; clothParts counts those cloth draws.
     */
    private boolean garmentScope; private ClothMotion.Pose clothPose; private static long clothParts;
    private final boolean standardHumanoid;

    private AccessoryRenderContext(LivingEntityPatch<LivingEntity> patch,
                                   LivingEntity entity,
                                   CuriosLayer<LivingEntity, EntityModel<LivingEntity>> original,
                                   PoseStack stack,
                                   OpenMatrix4f[] joints,
                                   float age,
                                   float yaw,
                                   float pitch,
                                   float partialTick) {
        // Read before CURRENT is replaced, so close can put the outer context back.
        this.previous = CURRENT.get();
        this.patch = patch;
        this.entity = entity;
        this.original = original;
        this.joints = joints;
        this.basePose = new Matrix4f(stack.last().pose());
        this.baseNormal = new Matrix3f(stack.last().normal());
        this.age = age;
        this.yaw = yaw;
        this.pitch = pitch;
        this.partialTick = partialTick;

        // The armature counts as standard humanoid only if every expected joint sits at its expected index.
        boolean standard = joints.length == HUMANOID_JOINTS.length;
        // With a 20-joint armature whose Chest has id 8, the check passes at i = 8; the first
        // missing joint or mismatched id makes standard false and ends the loop.
        for (int i = 0; standard && i < HUMANOID_JOINTS.length; i++) {
            Joint joint = patch.getArmature().searchJointByName(HUMANOID_JOINTS[i]);
            standard = joint != null && joint.getId() == i;
        }
        this.standardHumanoid = standard;
        // Installed last, so an exception thrown by an armature lookup above leaves CURRENT
        // unchanged.
        CURRENT.set(this);
    }

    public static AccessoryRenderContext open(LivingEntityPatch<LivingEntity> patch,
                                              LivingEntity entity,
                                              CuriosLayer<LivingEntity, EntityModel<LivingEntity>> original,
                                              PoseStack stack,
                                              OpenMatrix4f[] joints,
                                              float age,
                                              float yaw,
                                              float pitch,
                                              float partialTick) {
        // The returned context is already current; closing it in a try-with-resources block
        // restores the outer context even if rendering throws.
        return new AccessoryRenderContext(patch, entity, original, stack, joints,
                age, yaw, pitch, partialTick);
    }

    /** Posed Chest joint pitch, or NaN when an exact entity pose is unavailable. */
    public static float clothCrouchAngle() {
        AccessoryRenderContext context = CURRENT.get();
        if (context == null || !context.standardHumanoid) return Float.NaN;
        Joint chest = context.patch.getArmature().searchJointByName("Chest");
        // Each failed prerequisite, whether no context, a non-standard armature, a bad joint id or
        // a null matrix, yields NaN instead of an angle.
        if (chest == null || chest.getId() < 0 || chest.getId() >= context.joints.length) return Float.NaN;
        OpenMatrix4f posed = context.joints[chest.getId()];
        if (posed == null) return Float.NaN;
        // Chest attachment: animated Epic Fight joint -> bind-pose joint
        // correction -> vanilla model convention.
        Matrix4f attachment = OpenMatrix4f.exportToMojangMatrix(posed)
                .mul(OpenMatrix4f.exportToMojangMatrix(chest.getToOrigin()))
                .mul(AttachmentMatrices.vanillaToArmature());
        // A near-singular attachment, with a determinant magnitude under 1e-6, is treated as
        // non-invertible and yields NaN.
        float determinant = attachment.determinant();
        if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0E-6F) return Float.NaN;
        // Inverting the attachment expresses world down in the chest's local axes; its Y and Z
        // components give the chest pitch.
        Vector3f gravity = attachment.invert().transformDirection(new Vector3f(0.0F, -1.0F, 0.0F));
        // A Y-Z projection with squared length under 1e-8 leaves atan2 without a usable direction,
        // so NaN is returned.
        if (!Float.isFinite(gravity.y + gravity.z) || gravity.y * gravity.y + gravity.z * gravity.z < 1.0E-8F) return Float.NaN;
        // Clamped to [-1.15, 0] radians: an atan2 result of -0.4 passes through, -2.0 becomes
        // -1.15, and any positive result becomes 0.
        return Math.max(-1.15F, Math.min(0.0F, (float) Math.atan2(gravity.z, gravity.y)));
    }

    /** Stores the inverse of the current pose as the reference for part-local transforms. */
    public void captureFallback(PoseStack stack) {
        // transform, renderSkinned and hasDirectHeadAttachment all return false until this has
        // been called for the context.
        this.inverseFallback = new Matrix4f(stack.last().pose()).invert();
    }

    private void bind(ModelPart part, String joint) {
        bind(part, joint, false);
    }

    private void bind(ModelPart part, String joint, boolean canonicalPose) {
        bind(part, joint, canonicalPose, 0.0F);
    }

    /**
     * Joints the armature lacks leave the part unbound, so the hooks decline it and the renderer
     * keeps its own transform. A non-zero offsetY shifts only the pivot's Y; the initial rotations
     * are kept.
     */
    private void bind(ModelPart part, String joint, boolean canonicalPose, float offsetY) {
        if (!patch.getArmature().hasJoint(joint)) return;
        PartPose initial = part.getInitialPose();
        PartPose pivot = offsetY == 0.0F ? initial : PartPose.offsetAndRotation(
                initial.x, initial.y + offsetY, initial.z, initial.xRot, initial.yRot, initial.zRot);
        // storePose records the part's pose at bind time, the baseline from which later position
        // and rotation changes are measured.
        bindings.put(part, new Binding(
                joint, pivot, part.storePose(), canonicalPose));
    }

    private void seed(EntityModel<?> model) { seed(model, false); }

    /**
     * Only HumanoidModel parents get bindings; any other model leaves the map empty, so every hook
     * declines. Arms go to hand joints and legs to Leg joints, except that rainThighCharm binds
     * the left leg to Thigh_L with a canonical pose.
     */
    private void seed(EntityModel<?> model, boolean rainThighCharm) {
        if (model instanceof HumanoidModel<?> humanoid) {
            bind(humanoid.head, "Head"); bind(humanoid.hat, "Head");
            bind(humanoid.body, "Chest"); bind(humanoid.leftArm, "Hand_L");
            bind(humanoid.rightArm, "Hand_R");
            bind(humanoid.leftLeg, rainThighCharm ? "Thigh_L" : "Leg_L", rainThighCharm);
            bind(humanoid.rightLeg, "Leg_R");
        }
    }

    /**
     * Copies the binding of the source part to the destination, recording the
     * destination's current pose. Clears the destination's binding when the
     * source has none.
     */
    public static void copyBinding(ModelPart source, ModelPart destination) {
        // Without a current context or an active binding map the call does nothing.
        AccessoryRenderContext context = CURRENT.get();
        if (context == null || context.bindings == null) return;
        Binding binding = context.bindings.get(source);
        if (binding == null) {
            context.bindings.remove(destination);
            return;
        }
        // The destination inherits the joint, pivot and canonical flag, but its own current pose
        // becomes its baseline, so only its later changes count as offsets.
        context.bindings.put(destination, new Binding(
                binding.jointName(), binding.pivot(), destination.storePose(),
                binding.canonicalPose()));
    }

    /**
     * Renders a bound part as cloth (Chest in garment scope) or as a skinned
     * mesh. Returns false when the part is not handled here.
     */
    public static boolean renderSkinned(ModelPart part, PoseStack stack,
                                        VertexConsumer output,
                                        int light, int overlay,
                                        float red, float green, float blue,
                                        float alpha) {
        AccessoryRenderContext context = CURRENT.get();
        // Each precondition failure returns false, so the caller draws the part with its own
        // transform.
        if (context == null || context.bindings == null || context.inverseFallback == null) {
            return false;
        }
        Binding binding = context.bindings.get(part);
        if (binding == null) return false;
        // Cloth rendering wins for Chest-bound parts whenever a cloth pose was sampled, whatever
        // skinnedArtifacts says.
        if (context.clothPose != null && binding.jointName().equals("Chest")) {
            stack.pushPose();
            try {
                // transform replaces the pushed top with the Chest attachment; the finally popPose
                // restores the caller's matrix whether or not the cloth draw runs.
                if (!transform(part, stack)) return false;
                ClothAccessoryModel.renderBody(part, new Matrix4f(stack.last().pose()), output,
                        light, overlay, red, green, blue, alpha, context.clothPose);
                clothParts++;
                return true;
            } finally { stack.popPose(); }
        }
        if (!context.skinnedArtifacts) return false;
        // Isolates what the accessory renderer applied after captureFallback.
        Matrix4f local = new Matrix4f(context.inverseFallback).mul(stack.last().pose());
        PartPose pivot = binding.pivot();
        PartPose copied = binding.copiedPose();
        // The offset is the pivot plus the part's movement since binding, divided by 16 to turn
        // model pixels into blocks: pivot.y 0, part.y 2 and copied.y 0 give 0.125.
        Matrix4f rest = AttachmentMatrices.vanillaToArmature().mul(local)
                .translate((pivot.x + part.x - copied.x) / 16.0F,
                        (pivot.y + part.y - copied.y) / 16.0F,
                        (pivot.z + part.z - copied.z) / 16.0F);
        // The inverse of the bound rotation followed by the current rotation leaves only what the
        // renderer added; it is skipped when no angle changed.
        if (part.xRot != copied.xRot || part.yRot != copied.yRot || part.zRot != copied.zRot) {
            rest.rotate(new Quaternionf()
                    .rotationZYX(copied.zRot, copied.yRot, copied.xRot).invert()
                    .mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot)));
        }
        rest.scale(part.xScale, part.yScale, part.zScale);
        if (!context.garmentScope && context.visualSlot != null) {
            ArmorVisibility.forPart(context.entity, context.visualSlot,
                    binding.jointName(), part, local).appendTo(rest);
        }
        // The skinned model receives the rest matrix, base pose and joint matrices and reports
        // success; counters advance only when it returns true.
        boolean rendered = SkinnedAccessoryModel.render(part, binding.jointName(), rest,
                context.basePose, context.baseNormal, context.patch.getArmature(),
                context.joints, output, light, overlay, red, green, blue, alpha);
        if (rendered) {
            skinnedParts++;
            transformedParts++;
        }
        return rendered;
    }

    /**
     * Moves the stack onto the Epic Fight joint bound to the part. Unbound
     * parts are rejected so the caller keeps its own transform.
     */
    public static boolean transform(ModelPart part, PoseStack stack) {
        AccessoryRenderContext context = CURRENT.get();
        if (context == null || context.bindings == null || context.inverseFallback == null) {
            return false;
        }
        Binding binding = context.bindings.get(part);
        if (binding == null) return false;
        // The joint is looked up by name on every call, and an id outside the joint array rejects
        // the part.
        Joint joint = context.patch.getArmature().searchJointByName(binding.jointName());
        if (joint == null || joint.getId() < 0 || joint.getId() >= context.joints.length) {
            return false;
        }

        Matrix4f local = new Matrix4f(context.inverseFallback).mul(stack.last().pose());
        PartPose pivot = binding.pivot();
        PartPose copied = binding.copiedPose();
        // Canonical bindings attach at the pivot alone, ignoring how far the part moved since it
        // was bound.
        Matrix4f attached = AttachmentMatrices.attach(
                context.basePose,
                OpenMatrix4f.exportToMojangMatrix(context.joints[joint.getId()]),
                OpenMatrix4f.exportToMojangMatrix(joint.getToOrigin()),
                local,
                binding.canonicalPose() ? pivot.x : pivot.x + part.x - copied.x,
                binding.canonicalPose() ? pivot.y : pivot.y + part.y - copied.y,
                binding.canonicalPose() ? pivot.z : pivot.z + part.z - copied.z);

        // Canonical bindings also skip the rotation delta.
        if (!binding.canonicalPose()
                && (part.xRot != copied.xRot || part.yRot != copied.yRot
                || part.zRot != copied.zRot)) {
            Quaternionf delta = new Quaternionf()
                    .rotationZYX(copied.zRot, copied.yRot, copied.xRot).invert()
                    .mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            attached.rotate(delta);
        }
        attached.scale(part.xScale, part.yScale, part.zScale);
        if (!context.garmentScope && context.visualSlot != null) {
            ArmorVisibility.forPart(context.entity, context.visualSlot,
                    binding.jointName(), part, local).appendTo(attached);
        }
        // The attached matrix replaces the stack top outright instead of being multiplied onto it,
        // since it already includes the base pose and the renderer's local transform.
        stack.last().pose().set(attached);
        // The normal matrix is the inverse-transpose of the pose's 3x3 part, which keeps normals
        // perpendicular under the non-uniform part scale applied above.
        stack.last().normal().set(attached).invert().transpose();
        transformedParts++;
        return true;
    }

    /** Whether the Head joint is available for direct attachment. */
    public static boolean hasDirectHeadAttachment() {
        AccessoryRenderContext context = CURRENT.get();
        if (context == null || context.bindings == null || context.inverseFallback == null) {
            return false;
        }
        Joint head = context.patch.getArmature().searchJointByName("Head");
        // Needs an active context with bindings and a captured fallback, plus a Head joint whose
        // id lies inside the joint array.
        return head != null && head.getId() >= 0 && head.getId() < context.joints.length;
    }

    public static boolean transformDirectHead(PoseStack stack) {
        // Attaches to Head with zero offset and no part binding, so it works for renderers that
        // position relative to the head without using a model part.
        if (!hasDirectHeadAttachment()) return false;
        AccessoryRenderContext context = CURRENT.get();
        Joint head = context.patch.getArmature().searchJointByName("Head");
        Matrix4f local = new Matrix4f(context.inverseFallback).mul(stack.last().pose());
        Matrix4f attached = AttachmentMatrices.attach(
                context.basePose,
                OpenMatrix4f.exportToMojangMatrix(context.joints[head.getId()]),
                OpenMatrix4f.exportToMojangMatrix(head.getToOrigin()),
                local,
                0.0F, 0.0F, 0.0F);
        stack.last().pose().set(attached);
        stack.last().normal().set(attached).invert().transpose();
        transformedParts++;
        return true;
    }

    /**
     * Invokes the Curio renderer with the parent model's parts bound to the
     * entity's current Epic Fight skeleton. Epic Fight native renderers draw
     * directly from the base pose and joints.
     */
    public static void render(ICurioRenderer renderer, ItemStack item,
                              SlotContext slot, PoseStack stack,
                              RenderLayerParent parent,
                              MultiBufferSource buffers,
                              int light, float limbSwing, float limbAmount,
                              float partialTick, float age,
                              float yaw, float pitch) {
        AccessoryRenderContext context = CURRENT.get();
        if (context == null) {
            // Without an open context the renderer runs with the caller's unmodified stack.
            renderer.render(item, slot, stack, parent, buffers, light,
                    limbSwing, limbAmount, partialTick, age, yaw, pitch);
            return;
        }

        // Saving every per-item field lets a render nested inside another renderer's callback
        // restore the outer item's state afterwards.
        Map<ModelPart, Binding> previousBindings = context.bindings;
        boolean previousSkinnedArtifacts = context.skinnedArtifacts;
        String previousVisualSlot = context.visualSlot;
        boolean previousGarmentScope = context.garmentScope;
        ClothMotion.Pose previousCloth = context.clothPose;
        context.visualSlot = null;
        context.garmentScope = false;
        context.clothPose = null;
        // Bindings stay null for native renderers, so hooks they happen to reach decline.
        context.bindings = null;
        context.skinnedArtifacts = false;
        stack.pushPose();
        try {
            // Native Epic Fight renderers draw from the stored base pose and joint matrices
            // directly, without part bindings.
            if (renderer instanceof CuriosCompat.EpicFightCurioRenderer nativeRenderer) {
                stack.last().pose().set(context.basePose);
                stack.last().normal().set(context.baseNormal);
                nativeRenderer.draw(item, slot, context.patch, context.entity,
                        context.original, stack, buffers, light, context.joints,
                        context.age, context.yaw, context.pitch,
                        context.partialTick);
            } else {
                // A null slot is passed as an empty identifier with index 0 and no cosmetic flag.
                context.configureVisuals(item, slot == null ? "" : slot.identifier(),
                        slot == null ? 0 : slot.index(),
                        slot != null && slot.cosmetic(), renderer);
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
                // Skinning needs a standard humanoid, plus either the artifacts namespace or the
                // fallback renderer reporting that this item uses skinning.
                context.skinnedArtifacts = context.standardHumanoid
                        && (itemId.getNamespace().equals("artifacts")
                        || renderer == MissingCurioRenderer.INSTANCE
                        && MissingCurioRenderer.usesSkinning(item, slot));
                // Only the two listed item paths in that namespace, drawn by their own renderer on
                // a standard humanoid, get the canonical Thigh_L leg binding.
                boolean rainThighCharm = context.standardHumanoid
                        && itemId.getNamespace().equals("relicsofrain")
                        && (itemId.getPath().equals("frost_relic")
                        || itemId.getPath().equals("platinum_horseshoe"))
                        && renderer != MissingCurioRenderer.INSTANCE;
                // Identity keys match parts by instance, so two parts with equal poses stay
                // separate entries.
                context.bindings = new IdentityHashMap<>();
                context.seed(parent.getModel(), rainThighCharm);
                renderer.render(item, slot, stack, parent, buffers, light,
                        limbSwing, limbAmount, partialTick, age, yaw, pitch);
            }
            // Counted only when rendering completes without throwing.
            renderedItems++;
        } finally {
            // Restoring in finally keeps a throwing renderer from leaving this item's bindings,
            // slot or cloth pose active for the next item.
            context.bindings = previousBindings;
            context.skinnedArtifacts = previousSkinnedArtifacts;
            context.visualSlot = previousVisualSlot;
            context.garmentScope = previousGarmentScope;
            context.clothPose = previousCloth;
            stack.popPose();
        }
    }

    /**
     * Runs an original render callback with the parent model's parts bound to
     * the Epic Fight skeleton, restoring the previous state afterwards.
     */
    public static void renderOriginal(EntityModel<?> parentModel, PoseStack stack,
                                      Runnable renderer) {
        // An empty item with no renderer makes configureVisuals leave visualSlot null, and no
        // sleeve bindings apply.
        renderOriginal(parentModel, stack, ItemStack.EMPTY, null, renderer);
    }

    public static void renderOriginal(EntityModel<?> parentModel, PoseStack stack,
                                      ItemStack item,
                                      Object nativeRenderer,
                                      Runnable renderer) {
        renderOriginal(parentModel, stack, item, nativeRenderer, null, renderer);
    }

    public static void renderOriginal(EntityModel<?> parentModel, PoseStack stack,
                                      ItemStack item,
                                      Object nativeRenderer,
                                      SlotContext slot,
                                      Runnable renderer) {
        // Without an open context the callback runs unchanged.
        AccessoryRenderContext context = CURRENT.get();
        if (context == null) {
            renderer.run();
            return;
        }

        Map<ModelPart, Binding> previousBindings = context.bindings;
        boolean previousSkinnedArtifacts = context.skinnedArtifacts;
        String previousVisualSlot = context.visualSlot;
        boolean previousGarmentScope = context.garmentScope;
        ClothMotion.Pose previousCloth = context.clothPose;
        context.visualSlot = null;
        context.garmentScope = false;
        context.clothPose = null;
        context.skinnedArtifacts = false;
        // Unlike render, a binding map is always created here and skinning stays off, so only
        // transform-based attachment and Chest cloth apply.
        context.bindings = new IdentityHashMap<>();
        stack.pushPose();
        try {
            // A null slot is treated as identifier "curio" with index 0 and no cosmetic flag.
            context.configureVisuals(item, slot == null ? "curio" : slot.identifier(),
                    slot == null ? 0 : slot.index(),
                    slot != null && slot.cosmetic(), nativeRenderer);
            context.seed(parentModel);
            if (context.standardHumanoid && hasNativeRobeSleeves(item, nativeRenderer)
                    && parentModel instanceof HumanoidModel<?> humanoid) {
                // Native robe sleeves follow the arm joints with a raised pivot.
                float sleeveLift = -0.75F;
                // put replaces the Hand bindings that seed made, so the arms follow Arm joints
                // with the shifted pivot.
                context.bind(humanoid.leftArm, "Arm_L", false, sleeveLift);
                context.bind(humanoid.rightArm, "Arm_R", false, sleeveLift);
            }
            renderer.run();
            renderedItems++;
        } finally {
            context.bindings = previousBindings;
            context.skinnedArtifacts = previousSkinnedArtifacts;
            context.visualSlot = previousVisualSlot;
            context.garmentScope = previousGarmentScope;
            context.clothPose = previousCloth;
            stack.popPose();
        }
    }

    private static boolean hasNativeRobeSleeves(ItemStack item, Object renderer) {
        // The item id selects one expected renderer class name, and the renderer must match it
        // exactly; unlisted ids fall to the default, which no class name returned by getName
        // matches.
        if (item.isEmpty() || renderer == null) return false;
        String expected = switch (BuiltInRegistries.ITEM.getKey(item.getItem()).toString()) {
            case "relics:leafy_mantle" -> "it.hurts.sskirillss.relics.client.renderer.items.LeafyMantleRenderer";
            case "relics:glitchy_mantle" -> "it.hurts.sskirillss.relics.client.renderer.items.GlitchyMantleRenderer";
            case "relics:ghostly_mantle" -> "it.hurts.sskirillss.relics.client.renderer.items.GhostlyMantleRenderer";
            case "relics:midnight_mantle" -> "it.hurts.sskirillss.relics.client.renderer.items.MidnightMantleRenderer";
            case "reliquified_irons_spells_and_spellbooks:cloak_of_the_bloody_feather" -> "it.hurts.shatterbyte.reliquified_irons_spells_and_spellbooks.client.renderer.items.CloakOfTheBloodyFeatherRenderer";
            default -> "";
        };
        return renderer.getClass().getName().equals(expected);
    }

    private void configureVisuals(ItemStack item, String slot, int index,
                                  boolean cosmetic, Object renderer) {
        // Empty items clear visualSlot and skip garment and cloth setup, leaving those fields as
        // the caller reset them.
        visualSlot = item.isEmpty() ? null : slot;
        if (item.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        boolean nativeRobe = hasNativeRobeSleeves(item, renderer);
        boolean pulsar = false;
        // Only the fallback renderer can mark an item as the pulsar mantle, through its resolved
        // definition.
        if (renderer == MissingCurioRenderer.INSTANCE) {
            WearableFallbackModels.Definition definition = WearableFallbackModels.resolve(id, slot);
            pulsar = definition != null && definition.id().toString().equals("epic_accessories:pulsar_mantle");
        }
        garmentScope = nativeRobe || pulsar;
        // Cloth motion needs a standard humanoid, a garment item and the cloth option enabled;
        // otherwise clothPose keeps the null set by the caller.
        if (standardHumanoid && garmentScope && AccessoryVisualConfig.clothMotion()) {
            // The key joins item id, slot, index and cosmetic flag, so one item type worn in two
            // slots is sampled under distinct keys.
            clothPose = AccessoryMotion.sample(entity, id + ":" + slot + ":" + index + ":" + cosmetic, partialTick);
        }
    }

    public static long clothPartCount() { return clothParts; }

    /** Diagnostic counters. */
    public static long transformedPartCount() { return transformedParts; }
    public static long renderedItemCount() { return renderedItems; }
    public static long skinnedPartCount() { return skinnedParts; }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    public static boolean isCuriosRenderActive() {
        AccessoryRenderContext context = CURRENT.get();
        // True only for contexts opened with a non-null Curios layer.
        return context != null && context.original != null;
    }

    @Override
    public void close() {
        // Dropping the map makes any hook still running against this context decline.
        bindings = null;
        // Removing the entry for an outermost context leaves the thread local empty, so isActive
        // reports false afterwards.
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
