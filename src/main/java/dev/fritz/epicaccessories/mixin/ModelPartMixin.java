/*
 * Routes three ModelPart methods through AccessoryRenderContext. render can be replaced by skinned
 * drawing, copyFrom carries a part's binding to the copy, and translateAndRotate can be replaced
 * by an attached transform. Vanilla render and translateAndRotate are cancelled only when the
 * context returns true.
 */
package dev.fritz.epicaccessories.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fritz.epicaccessories.AccessoryRenderContext;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class ModelPartMixin {
    @Inject(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"), cancellable = true)
    private void epicAccessories$skin(
            PoseStack poses, VertexConsumer output, int light, int overlay,
            int argb, CallbackInfo callback) {
        // Unpacks the ARGB int into 0..1 floats. For 0xFF804020, red is 128/255≈0.502, green
        // 64/255≈0.251, blue 32/255≈0.125 and alpha 1.0. -1 gives 1.0 for all four.
        if (AccessoryRenderContext.renderSkinned((ModelPart)(Object)this,
                poses, output, light, overlay,
                ((argb >> 16) & 255) / 255.0F,
                ((argb >> 8) & 255) / 255.0F,
                (argb & 255) / 255.0F,
                ((argb >>> 24) & 255) / 255.0F)) {
            callback.cancel();
        }
    }

    /**
     * Runs at RETURN, so the vanilla pose copy is already done when the binding is copied.
     */
    @Inject(method = "copyFrom", at = @At("RETURN"))
    private void epicAccessories$copyBinding(ModelPart source, CallbackInfo callback) {
        AccessoryRenderContext.copyBinding(source, (ModelPart)(Object)this);
    }

    @Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true)
    private void epicAccessories$attach(PoseStack poses, CallbackInfo callback) {
        // True means the context already applied this part's transform, so the vanilla translate
        // and rotate is skipped.
        if (AccessoryRenderContext.transform((ModelPart)(Object)this, poses)) {
            callback.cancel();
        }
    }
}
