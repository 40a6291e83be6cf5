package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Stand-in for Curios' render layer: each worn curio is drawn by its registered renderer. */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;

    public CuriosLayer(RenderLayerParent<T, M> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        for (SlotResult worn : CuriosApi.getEquippedCurios(entity)) {
            Optional<ICurioRenderer> renderer = CuriosRendererRegistry.getRenderer(worn.stack().getItem());
            if (renderer.isPresent()) {
                renderer.get().render(worn.stack(), worn.slotContext(), poses, parent, buffers, light, limbSwing,
                        limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
    }
}
