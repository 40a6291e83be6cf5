package net.p3pp3rf1y.sophisticatedbackpacks.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/** Stand-in for Sophisticated Backpacks' layer: a worn backpack drawn on the parent model's body. */
public class BackpackLayerRenderer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sophisticatedbackpacks", "textures/entity/backpack.png");
    private final ModelPart backpack =
            new ModelPart(List.of(new ModelPart.Cube(0, 0, -4.0F, 0.0F, 2.0F, 8, 10, 4, 64, 64)), Map.of());

    public BackpackLayerRenderer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        if (!(getParentModel() instanceof HumanoidModel<?> model)) return;
        for (SlotResult worn : CuriosApi.getEquippedCurios(entity)) {
            // Every item of this namespace is drawn as the same untinted box, where Sophisticated
            // Backpacks draws each backpack with its own model and colours.
            if (!BuiltInRegistries.ITEM.getKey(worn.stack().getItem()).getNamespace().equals("sophisticatedbackpacks")) {
                continue;
            }
            poses.pushPose();
            model.body.translateAndRotate(poses);
            backpack.render(poses, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light,
                    OverlayTexture.NO_OVERLAY);
            poses.popPose();
        }
    }
}
