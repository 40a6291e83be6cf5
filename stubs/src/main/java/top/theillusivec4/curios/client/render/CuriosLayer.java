package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Stand-in for Curios' render layer: each worn curio is drawn by its registered renderer. As in
 * Curios, the calls sit in nested lambdas, which javac names innermost first: the renderer lookup
 * in lambda$render$1, the renderer's render call in lambda$render$0, where the mod's mixin finds them.
 */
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
        CuriosApi.getEquippedCurios(entity).forEach(worn -> CuriosRendererRegistry.getRenderer(worn.stack().getItem())
                .ifPresent(renderer -> renderer.render(worn.stack(), worn.slotContext(), poses, parent, buffers, light,
                        limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch)));
    }
}
