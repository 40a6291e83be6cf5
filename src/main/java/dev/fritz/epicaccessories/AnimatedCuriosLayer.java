/*
 * Renders the wrapped Curios layer on an Epic Fight patched entity, positioned by the armature's
 * Root joint. Inside an AccessoryRenderContext scope it applies that joint and a vanilla-space
 * flip, records the pose with captureFallback, then calls the layer's own render.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class AnimatedCuriosLayer extends PatchedLayer<LivingEntity, LivingEntityPatch<LivingEntity>, EntityModel<LivingEntity>, CuriosLayer<LivingEntity, EntityModel<LivingEntity>>> {
    @Override
    protected void renderLayer(LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                               CuriosLayer<LivingEntity, EntityModel<LivingEntity>> original, PoseStack poses,
                               MultiBufferSource buffers, int light, OpenMatrix4f[] joints, float age,
                               float yaw, float pitch, float partialTick) {
        if (original == null) {
            return;
        }
        // Popped in the finally block, after the scope has closed, so the stack stays balanced
        // even if render throws.
        poses.pushPose();
        try (AccessoryRenderContext scope = AccessoryRenderContext.open(patch, entity, original, poses, joints, age, yaw, pitch, partialTick)) {
            if (patch.getArmature().hasJoint("Root")) {
                final var root = patch.getArmature().searchJointByName("Root");
                MathUtils.mulStack(poses, joints[root.getId()]);
            }
            // Translate then flip: a model point at y = 0 lands at 0.75 and one at y = 1.5 lands
            // at -0.75, with x mirrored.
            poses.translate(0.0F, 0.75F, 0.0F);
            poses.scale(-1.0F, -1.0F, 1.0F);
            // Captured after the flip, so it is the matrix the Curios layer starts from.
            scope.captureFallback(poses);
            original.render(poses, buffers, light, entity, entity.walkAnimation.position(partialTick),
                    entity.walkAnimation.speed(partialTick), partialTick, age, yaw, pitch);
        } finally {
            poses.popPose();
        }
    }
}
