/*
 * Draws a wrapped vanilla render layer on an Epic Fight-animated entity. It rebuilds the pose on a
 * fresh stack, applies the armature's Root joint transform when present, and flips into vanilla
 * model space. It then hands off to the original layer inside an open AccessoryRenderContext,
 * which records the final pose as a fallback.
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

public final class AnimatedNativeAccessoryLayer extends PatchedLayer<LivingEntity, LivingEntityPatch<LivingEntity>,
		EntityModel<LivingEntity>, RenderLayer<LivingEntity, EntityModel<LivingEntity>>> {
	@Override
	protected void renderLayer(LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
			RenderLayer<LivingEntity, EntityModel<LivingEntity>> original, PoseStack poses,
			MultiBufferSource buffers, int light, OpenMatrix4f[] joints, float age, float yaw,
			float pitch, float partialTick) {
		// With no wrapped vanilla layer there is nothing to draw, so the context is never opened.
		if (original == null) return;

		// Work on a copy of the parent pose so the caller's stack is left untouched.
		PoseStack animatedStack = new PoseStack();
		animatedStack.last().pose().set(poses.last().pose());
		animatedStack.last().normal().set(poses.last().normal());

		// Try-with-resources closes the context even if the original layer's render throws.
		try (AccessoryRenderContext context = AccessoryRenderContext.open(patch, entity, null,
				animatedStack, joints, age, yaw, pitch, partialTick)) {
			// Armatures without a "Root" joint skip this step, leaving the stack at the copied
			// parent pose; joints is indexed by joint id.
			if (patch.getArmature().hasJoint("Root")) {
				MathUtils.mulStack(animatedStack, joints[patch.getArmature().searchJointByName("Root").getId()]);
			}
			// Flip into the vanilla render layer's model space.
			animatedStack.translate(0.0F, 0.75F, 0.0F);
			animatedStack.scale(-1.0F, -1.0F, 1.0F);
			// Captured after the flip, so the fallback holds exactly the pose the original layer
			// renders with.
			context.captureFallback(animatedStack);
			AccessoryRenderContext.renderOriginal(original.getParentModel(), animatedStack,
				() -> original.render(animatedStack, buffers, light, entity,
					entity.walkAnimation.position(partialTick), entity.walkAnimation.speed(partialTick),
					partialTick, age, yaw, pitch));
		}
	}
}
