/*
 * Renders any wrapped vanilla render layer on an Epic Fight patched entity, positioned by the
 * armature's Root joint. It follows the same steps as the Curios variant, but passes null instead
 * of the layer when opening the AccessoryRenderContext scope.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class AnimatedRelicLayer extends PatchedLayer<LivingEntity,
        LivingEntityPatch<LivingEntity>,
        EntityModel<LivingEntity>,
        RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {
    @Override
    protected void renderLayer(LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                               RenderLayer<LivingEntity, EntityModel<LivingEntity>> original, PoseStack poses,
                               MultiBufferSource buffers, int light, OpenMatrix4f[] joints, float age,
                               float yaw, float pitch, float partialTick) {
        // A missing layer returns before the push, leaving the pose stack untouched.
        if (original == null) {
            return;
        }
        poses.pushPose();
        try (AccessoryRenderContext scope = AccessoryRenderContext.open(patch, entity, null, poses, joints, age,
                yaw, pitch, partialTick)) {
            // Without a Root joint the layer draws from the entity's base pose; joints is indexed
            // by the joint's id.
            if (patch.getArmature().hasJoint("Root")) {
                final var root = patch.getArmature().searchJointByName("Root");
                MathUtils.mulStack(poses, joints[root.getId()]);
            }
            // Model y = 0 maps to 0.75 and y = 1.5 maps to -0.75, with x mirrored.
            poses.translate(0.0F, 0.75F, 0.0F);
            poses.scale(-1.0F, -1.0F, 1.0F);
            scope.captureFallback(poses);
            original.render(poses, buffers, light, entity, entity.walkAnimation.position(partialTick),
                    entity.walkAnimation.speed(partialTick), partialTick, age, yaw, pitch);
        } finally {
            // Runs after the scope closes, balancing the push even if render throws.
            poses.popPose();
        }
    }
}
