package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's RenderLayerParent: the renderer that owns a layer's model. */
public interface RenderLayerParent<T extends LivingEntity, M extends EntityModel<T>> {
    M getModel();
}
