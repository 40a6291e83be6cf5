package dev.fritz.epicaccessories.mixin;

import dev.fritz.epicaccessories.CpuMeshBakeScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

/**
 * {@code ComputeShaderProvider} gates the compute-shader bake path behind
 * {@code supportComputeShader()}. While {@link CpuMeshBakeScope} is active this
 * mixin forces the gate to read {@code false}, so the CPU bake path is used.
 * When the scope is inactive the method returns normally.
 */
@Mixin(value = ComputeShaderProvider.class, remap = false)
public abstract class AccessoryCpuBakeMixin {

    /**
     * require and allow both set to 1 make mixin loading fail unless exactly one injection into
     * supportComputeShader applies.
     */
    @Inject(method = "supportComputeShader()Z",
            at = @At(value = "HEAD"), cancellable = true,
            require = 1, allow = 1)
    private static void epicAccessories$cpuBake(CallbackInfoReturnable<Boolean> cir) {
        // Only cancels while the scope is active; otherwise the callback is left alone and the
        // original check runs.
        if (CpuMeshBakeScope.isActive()) cir.setReturnValue(false);
    }
}
