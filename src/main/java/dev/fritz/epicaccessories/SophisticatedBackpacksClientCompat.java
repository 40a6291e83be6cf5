/*
 * Attaches an AnimatedNativeAccessoryLayer to an Epic Fight patched renderer for Sophisticated
 * Backpacks' backpack layer, finding that layer class by name. If the class is absent, cannot be
 * linked or is not a RenderLayer, a warning is logged and nothing is registered.
 */
package dev.fritz.epicaccessories;

import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.entity.layers.RenderLayer;

import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

/** Client-only Sophisticated Backpacks integration; the layer class is looked up reflectively. */
public final class SophisticatedBackpacksClientCompat {
    private static final String BACKPACK_LAYER =
            "net.p3pp3rf1y.sophisticatedbackpacks.client.render.BackpackLayerRenderer";

    private SophisticatedBackpacksClientCompat() {}

    public static void registerLayers(PatchedLivingEntityRenderer renderer) {
        try {
            // Passing false loads the class without running its static initializer.
            Class<?> type = Class.forName(BACKPACK_LAYER, false,
                    SophisticatedBackpacksClientCompat.class.getClassLoader());
            // asSubclass throws ClassCastException when the found class is not a RenderLayer; the
            // catch below handles it.
            renderer.addPatchedLayerAlways(type.asSubclass(RenderLayer.class),
                    new AnimatedNativeAccessoryLayer());
        } catch (ClassNotFoundException | ClassCastException | LinkageError error) {
            LogUtils.getLogger().warn("Could not attach Sophisticated Backpacks' native wearable layer",
                    error);
        }
    }
}
