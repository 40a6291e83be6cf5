/*
 * Wraps the Relics layer's call to IRelicRenderer.render in AccessoryRenderContext.renderOriginal.
 * renderOriginal receives the parent model, pose stack, item, renderer and slot. It also receives
 * a callback that performs the original call with every argument unchanged. Whether and how the
 * Relics renderer runs is therefore up to renderOriginal.
 */
package dev.fritz.epicaccessories.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fritz.epicaccessories.AccessoryRenderContext;

import it.hurts.sskirillss.relics.client.renderer.items.base.IRelicRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.theillusivec4.curios.api.SlotContext;

/** Routes Relics' renderer calls through AccessoryRenderContext with the owning slot context. */
@Pseudo
@Mixin(targets = "it.hurts.sskirillss.relics.client.layer.EquippableRelicLayer",
        remap = false)
public abstract class EquippableRelicLayerMixin {
    /**
     * The target is the lambda named lambda$render$0 inside the layer's render. require and allow
     * of 1 mean exactly one matching call must be redirected, or applying the mixin fails.
     */
    @Redirect(
            method = "lambda$render$0",
            at = @At(value = "INVOKE", target = "Lit/hurts/sskirillss/relics/client/renderer/items/base/IRelicRenderer;render(Lnet/minecraft/world/item/ItemStack;Ltop/theillusivec4/curios/api/SlotContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/entity/RenderLayerParent;Lnet/minecraft/client/renderer/MultiBufferSource;IFFFFFF)V"),
            require = 1, allow = 1)
    private void epicAccessories$renderRelic(
            IRelicRenderer renderer, ItemStack item,
            SlotContext slot, PoseStack poses, RenderLayerParent parent,
            MultiBufferSource buffers, int light, float limbSwing,
            float limbAmount, float partialTick, float age, float yaw, float pitch) {
        // The RenderLayerParent parameter is raw, so getModel is called without type arguments.
        AccessoryRenderContext.renderOriginal(parent.getModel(), poses, item,
                renderer, slot,
                () -> renderer.render(item, slot, poses, parent, buffers,
                        light, limbSwing, limbAmount, partialTick, age, yaw, pitch));
    }
}
