package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Stand-in for Epic Fight's PatchedLayer: draws a vanilla layer on the animated armature. */
public abstract class PatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>,
        R extends RenderLayer<E, M>> {
    /** Called by the patched renderer for the vanilla layer this layer was registered for. */
    public final void render(T patch, E entity, R original, PoseStack poses, MultiBufferSource buffers, int light,
                             OpenMatrix4f[] joints, float age, float yaw, float pitch, float partialTick) {
        renderLayer(patch, entity, original, poses, buffers, light, joints, age, yaw, pitch, partialTick);
    }

    protected abstract void renderLayer(T patch, E entity, R original, PoseStack poses, MultiBufferSource buffers,
                                        int light, OpenMatrix4f[] joints, float age, float yaw, float pitch,
                                        float partialTick);
}
