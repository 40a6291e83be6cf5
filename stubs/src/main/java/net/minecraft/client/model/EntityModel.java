package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's EntityModel. */
public abstract class EntityModel<T extends LivingEntity> {
    /**
     * No setupAnim, unlike Minecraft's EntityModel.
     */
    public abstract void renderToBuffer(PoseStack poses, VertexConsumer output, int light, int overlay, int color);
}
