package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for Minecraft's LivingEntityRenderer: only its model and layer list, which Epic Fight's
 * patched renderer replays.
 */
public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> implements RenderLayerParent<T, M> {
    private final M model;
    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /**
     * Takes only the model; Minecraft's abstract class also needs a renderer context and shadow
     * radius.
     */
    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public void addLayer(RenderLayer<T, M> layer) {
        layers.add(layer);
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }
}
