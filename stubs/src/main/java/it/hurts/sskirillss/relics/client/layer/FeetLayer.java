package it.hurts.sskirillss.relics.client.layer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Relics' layer of the "feet" slot. */
public class FeetLayer<T extends LivingEntity, M extends EntityModel<T>> extends EquippableRelicLayer<T, M> {
    public FeetLayer(RenderLayerParent<T, M> parent) {
        super(parent, "feet");
    }
}
