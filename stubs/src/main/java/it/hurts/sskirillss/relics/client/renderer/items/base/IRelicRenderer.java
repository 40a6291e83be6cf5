package it.hurts.sskirillss.relics.client.renderer.items.base;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/** Stand-in for Relics' IRelicRenderer: draws one worn relic. */
public interface IRelicRenderer {
    <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack item, SlotContext slot, PoseStack poses, RenderLayerParent<T, M> parent,
            MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch);
}
