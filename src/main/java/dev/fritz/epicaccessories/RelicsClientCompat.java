/*
 * Connects the Relics mod's wearable rendering to Epic Fight. hasWearableRenderer asks Relics'
 * renderer registry whether an item has a wearable renderer, and registerLayers attaches a new
 * AnimatedRelicLayer to a patched renderer for each of Relics' seven body-slot layer classes.
 */
package dev.fritz.epicaccessories;

import it.hurts.sskirillss.relics.client.layer.BackLayer;
import it.hurts.sskirillss.relics.client.layer.BeltLayer;
import it.hurts.sskirillss.relics.client.layer.BraceletLayer;
import it.hurts.sskirillss.relics.client.layer.FeetLayer;
import it.hurts.sskirillss.relics.client.layer.HandsLayer;
import it.hurts.sskirillss.relics.client.layer.HeadLayer;
import it.hurts.sskirillss.relics.client.layer.NecklaceLayer;
import it.hurts.sskirillss.relics.init.RelicsRelicRenderers;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.Item;

import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

/** Client-only Relics integration. */
public final class RelicsClientCompat {
    private RelicsClientCompat() {}

    /**
     * True only when Relics' renderer lookup returns a present Optional for this item.
     */
    public static boolean hasWearableRenderer(Item item) {
        return RelicsRelicRenderers.getRenderer(item).isPresent();
    }

    public static void registerLayers(PatchedLivingEntityRenderer renderer) {
        // A raw Class array is used because Java cannot create a generic array. Each of the seven
        // layer classes gets its own new AnimatedRelicLayer, so no layer instance is shared
        // between slots.
        for (Class<? extends RenderLayer> layer : new Class[]{
                HeadLayer.class, FeetLayer.class, HandsLayer.class, NecklaceLayer.class,
                BackLayer.class, BeltLayer.class, BraceletLayer.class}) {
            renderer.addPatchedLayerAlways(layer, new AnimatedRelicLayer());
        }
    }
}
