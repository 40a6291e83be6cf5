/*
 * Makes Dynamic Lantern's Epic Fight Curios guard report a suppressed layer call while
 * AccessoryRenderContext marks a Curios render as active. Otherwise the guard's own logic decides.
 */
package dev.fritz.epicaccessories.mixin;

import dev.fritz.epicaccessories.AccessoryRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports the guarded layer call as suppressed while a Curios render is active. */
@Pseudo
@Mixin(targets = "org.com.dynamiclantern.client.EpicFightCuriosFallbackGuard",
        remap = false)
public abstract class DynamicLanternFallbackGuardMixin {
    @Inject(
            method = "isSuppressedLayerCall()Z",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private static void epicAccessories$recognizeCuriosPass(
            CallbackInfoReturnable<Boolean> result) {
        // The guard is cancelled with true only during a Curios render. Otherwise its original
        // body runs.
        if (AccessoryRenderContext.isCuriosRenderActive()) {
            result.setReturnValue(true);
        }
    }
}
