package it.hurts.sskirillss.relics.client.layer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Relics' layer of the "necklace" slot. */
public class NecklaceLayer<T extends LivingEntity, M extends EntityModel<T>> extends EquippableRelicLayer<T, M> {
    public NecklaceLayer(RenderLayerParent<T, M> parent) {
        super(parent, "necklace");
    }
}
