/*
 * Redirects two calls inside the Curios render layer. The renderer lookup for each worn item goes
 * to MissingCurioRenderer.rendererFor instead of the Curios registry. Each renderer's render call
 * goes, together with the renderer itself, to AccessoryRenderContext.render, which then decides
 * how the item is drawn. With remap = false the method and target strings are used exactly as
 * written, without name mapping, so they must match the Curios lambda names given below.
 */
package dev.fritz.epicaccessories.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fritz.epicaccessories.AccessoryRenderContext;
import dev.fritz.epicaccessories.MissingCurioRenderer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.client.render.CuriosLayer;

/**
 * Lets the Curios layer fall back to MissingCurioRenderer and draw through AccessoryRenderContext.
 * Curios makes both calls inside nested lambdas of its render method: the renderer lookup in
 * lambda$render$1, the renderer's render call in lambda$render$0.
 */
@Mixin(value = CuriosLayer.class, remap = false)
public abstract class CuriosLayerMixin {
    /**
     * Whatever Optional this returns takes the place of the registry's answer at that one call
     * site.
     */
    @Redirect(method = "lambda$render$1", at = @At(value = "INVOKE", target = "Ltop/theillusivec4/curios/api/client/CuriosRendererRegistry;getRenderer(Lnet/minecraft/world/item/Item;)Ljava/util/Optional;"))
    private Optional<ICurioRenderer> epicAccessories$rendererFor(Item item) {
        // Receives the same Item the registry call would have been given; the fallback choice
        // itself lives in MissingCurioRenderer.
        return MissingCurioRenderer.rendererFor(item);
    }

    /**
     * A redirect of an instance call receives the call's receiver first, then the twelve original
     * arguments in order, which is why renderer leads the parameter list.
     */
    @Redirect(method = "lambda$render$0", at = @At(value = "INVOKE", target = "Ltop/theillusivec4/curios/api/client/ICurioRenderer;render(Lnet/minecraft/world/item/ItemStack;Ltop/theillusivec4/curios/api/SlotContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/entity/RenderLayerParent;Lnet/minecraft/client/renderer/MultiBufferSource;IFFFFFF)V"))
    private void epicAccessories$render(ICurioRenderer renderer, ItemStack item, SlotContext slot, PoseStack poses,
                                        RenderLayerParent parent, MultiBufferSource buffers, int light,
                                        float limbSwing, float limbAmount, float partialTick, float age,
                                        float yaw, float pitch) {
        // The renderer is handed on rather than called here, so AccessoryRenderContext alone
        // chooses whether and how to invoke it.
        AccessoryRenderContext.render(renderer, item, slot, poses, parent, buffers, light, limbSwing, limbAmount,
                partialTick, age, yaw, pitch);
    }
}
