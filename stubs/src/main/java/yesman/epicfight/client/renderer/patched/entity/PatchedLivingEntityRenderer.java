package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Stand-in for Epic Fight's PatchedLivingEntityRenderer: poses the armature for the frame, then
 * calls each patched layer for its vanilla layer. A vanilla layer with no patched layer is not
 * drawn on the animated mesh.
 */
public class PatchedLivingEntityRenderer extends PatchedEntityRenderer {
    private final LivingEntityRenderer<?, ?> vanilla;
    private final Map<Class<?>, PatchedLayer<?, ?, ?, ?>> patchedLayers = new HashMap<>();

    public PatchedLivingEntityRenderer(LivingEntityRenderer<?, ?> vanilla) {
        this.vanilla = vanilla;
    }

    /** Replaces any patched layer already registered for that vanilla layer class. */
    public void addPatchedLayerAlways(Class<?> originalLayer, PatchedLayer<?, ?, ?, ?> layer) {
        patchedLayers.put(originalLayer, layer);
    }

    public PatchedLayer<?, ?, ?, ?> getPatchedLayer(Class<?> originalLayer) {
        return patchedLayers.get(originalLayer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(LivingEntity entity, LivingEntityPatch<?> patch, PoseStack poses, MultiBufferSource buffers,
                       int light, float partialTick) {
        OpenMatrix4f[] joints = patch.getPoseMatrices(partialTick);
        float age = entity.tickCount + partialTick;
        for (RenderLayer<?, ?> layer : vanilla.layers()) {
            PatchedLayer patched = patchedLayers.get(layer.getClass());
            if (patched != null) {
                patched.render(patch, entity, layer, poses, buffers, light, joints, age, 0.0F, 0.0F, partialTick);
            }
        }
    }
}
