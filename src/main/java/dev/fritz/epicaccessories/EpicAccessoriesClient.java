/*
 * Wires client-side hooks for skinned and fallback accessory rendering. The reload listeners run
 * through the mod event bus subscription. On every client resource reload they clear the
 * skinned-model and motion caches and reload the fallback model definitions. register() is called
 * separately and adds an animated Curios layer to Epic Fight's patched player renderer. It also
 * adds Relics and Sophisticated Backpacks layers when those mods are loaded.
 */
package dev.fritz.epicaccessories;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

@EventBusSubscriber(modid = EpicAccessories.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EpicAccessoriesClient {
    private EpicAccessoriesClient() {
    }

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            SkinnedAccessoryModel.clearCache();
            AccessoryMotion.clear();
        });
        // The method reference is cast to ResourceManagerReloadListener, so reload receives only
        // the resource manager.
        event.registerReloadListener((ResourceManagerReloadListener) WearableFallbackModels::reload);
    }

    public static void register() {
        // The hook is registered under this mod's id with the lowest possible int priority value.
        EpicFightClientEventHooks.Registry.MODIFY_PATCHED_ENTITY.registerEvent(event -> {
            PatchedEntityRenderer playerRenderer = event.get(EntityType.PLAYER);
            // A player renderer that is not a living-entity patched renderer gets no layers, and
            // nothing reports it.
            if (playerRenderer instanceof PatchedLivingEntityRenderer renderer) {
                // Keyed by CuriosLayer.class, so the Curios layer is paired with
                // AnimatedCuriosLayer in the patched renderer.
                renderer.addPatchedLayerAlways(CuriosLayer.class, new AnimatedCuriosLayer());
                if (ModList.get().isLoaded("relics")) {
                    RelicsClientCompat.registerLayers(renderer);
                }
                if (ModList.get().isLoaded("sophisticatedbackpacks")) {
                    SophisticatedBackpacksClientCompat.registerLayers(renderer);
                }
            }
        }, EpicAccessories.MOD_ID, Integer.MIN_VALUE);
    }
}
