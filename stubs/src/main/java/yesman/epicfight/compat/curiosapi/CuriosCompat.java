package yesman.epicfight.compat.curiosapi;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Stand-in for Epic Fight's Curios compatibility: its native curio renderer type. */
public final class CuriosCompat {
    private CuriosCompat() {
    }

    /** A Curios renderer that draws on the animated armature itself, from the base pose and joints. */
    public interface EpicFightCurioRenderer extends ICurioRenderer {
        void draw(ItemStack item, SlotContext slot, LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                  CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer, PoseStack poses,
                  MultiBufferSource buffers, int light, OpenMatrix4f[] joints, float age, float yaw, float pitch,
                  float partialTick);

        /** Epic Fight draws these through draw; the vanilla call draws nothing. */
        @Override
        default <T extends LivingEntity, M extends EntityModel<T>> void render(
                ItemStack item, SlotContext slot, PoseStack poses, RenderLayerParent<T, M> parent,
                MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
        }
    }
}
