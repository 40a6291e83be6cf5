package it.hurts.sskirillss.relics.client.renderer.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.hurts.sskirillss.relics.client.renderer.items.base.IRelicRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/**
 * Stand-in for Relics' leafy mantle renderer: a robe hanging from the shoulders to below the knees,
 * with sleeves, posed by copying the parent model.
 */
public final class LeafyMantleRenderer implements IRelicRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("relics", "textures/models/items/leafy_mantle.png");
    private final HumanoidModel<LivingEntity> model;

    public LeafyMantleRenderer() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            List<ModelPart.Cube> cubes = switch (name) {
                case "body" -> List.of(new ModelPart.Cube(0, 0, -4.5F, -0.5F, -2.5F, 9, 21, 5, 64, 64));
                case "right_arm" -> List.of(new ModelPart.Cube(40, 0, -3.5F, -2.5F, -2.5F, 5, 8, 5, 64, 64));
                case "left_arm" -> List.of(new ModelPart.Cube(40, 16, -1.5F, -2.5F, -2.5F, 5, 8, 5, 64, 64));
                default -> List.of();
            };
            parts.put(name, new ModelPart(cubes, Map.of()));
        }
        model = new HumanoidModel<>(new ModelPart(List.of(), parts));
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack item, SlotContext slot, PoseStack poses, RenderLayerParent<T, M> parent,
            MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        if (!(parent.getModel() instanceof HumanoidModel<?> humanoid)) return;
        humanoid.copyPropertiesTo(model);
        VertexConsumer output = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        model.body.render(poses, output, light, OverlayTexture.NO_OVERLAY);
        model.rightArm.render(poses, output, light, OverlayTexture.NO_OVERLAY);
        model.leftArm.render(poses, output, light, OverlayTexture.NO_OVERLAY);
    }
}
