package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.compat.curiosapi.CuriosCompat;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Stand-in for an Epic Fight native curio renderer: a chest plate modelled in armature space,
 * skinned rigidly to the Chest joint.
 */
public final class NativeCurioRenderer implements CuriosCompat.EpicFightCurioRenderer {
    private final ModelPart plate =
            new ModelPart(List.of(new ModelPart.Cube(0, 0, -4.0F, 18.0F, -3.0F, 8, 6, 6, 32, 32)), Map.of());

    @Override
    public void draw(ItemStack item, SlotContext slot, LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                     CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer, PoseStack poses,
                     MultiBufferSource buffers, int light, OpenMatrix4f[] joints, float age, float yaw, float pitch,
                     float partialTick) {
        Joint chest = patch.getArmature().searchJointByName("Chest");
        MathUtils.mulStack(poses, joints[chest.getId()]);
        MathUtils.mulStack(poses, chest.getToOrigin());
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        plate.render(poses, buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/curio/" + id.getPath() + ".png"))), light, OverlayTexture.NO_OVERLAY);
    }
}
