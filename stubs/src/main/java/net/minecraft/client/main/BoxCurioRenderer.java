package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Stand-in for a third-party Curios renderer: a 4-pixel box posed with copyFrom on one part of the
 * parent model, as most wearable renderers follow the body.
 */
public final class BoxCurioRenderer implements ICurioRenderer {
    private final String parentPart;
    private final ModelPart box =
            new ModelPart(List.of(new ModelPart.Cube(0, 0, -2.0F, 0.0F, -2.0F, 4, 4, 4, 16, 16)), Map.of());

    public BoxCurioRenderer(String parentPart) {
        this.parentPart = parentPart;
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack item, SlotContext slot, PoseStack poses, RenderLayerParent<T, M> parent,
            MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        HumanoidModel<?> model = (HumanoidModel<?>) parent.getModel();
        ModelPart source = switch (parentPart) {
            case "head" -> model.head;
            case "hat" -> model.hat;
            case "right_arm" -> model.rightArm;
            case "left_arm" -> model.leftArm;
            case "right_leg" -> model.rightLeg;
            case "left_leg" -> model.leftLeg;
            default -> model.body;
        };
        box.copyFrom(source);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        box.render(poses, buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/curio/" + id.getPath() + ".png"))), light, OverlayTexture.NO_OVERLAY);
    }
}
