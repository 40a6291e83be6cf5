package it.hurts.sskirillss.relics.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import it.hurts.sskirillss.relics.init.RelicsRelicRenderers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Stand-in for Relics' wearable layer: draws the relics worn in its Curios slot with their relic
 * renderers. The renderer call sits in the method's first lambda, as the mod's mixin expects.
 */
public abstract class EquippableRelicLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;
    private final String slot;

    protected EquippableRelicLayer(RenderLayerParent<T, M> parent, String slot) {
        super(parent);
        this.parent = parent;
        this.slot = slot;
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        for (SlotResult worn : CuriosApi.getEquippedCurios(entity)) {
            if (!worn.slotContext().identifier().equals(slot)) continue;
            RelicsRelicRenderers.getRenderer(worn.stack().getItem()).ifPresent(renderer -> renderer.render(
                    worn.stack(), worn.slotContext(), poses, parent, buffers, light, limbSwing, limbSwingAmount,
                    partialTick, ageInTicks, netHeadYaw, headPitch));
        }
    }
}
