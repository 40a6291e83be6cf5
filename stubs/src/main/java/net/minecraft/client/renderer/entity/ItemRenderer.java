package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's ItemRenderer: an item is drawn as one flat quad with its icon texture. */
public class ItemRenderer {
    /** No item carries an enchantment glint in this stand-in, so the buffer is used as it is. */
    public static VertexConsumer getArmorFoilBuffer(MultiBufferSource buffers, RenderType type, boolean foil) {
        return buffers.getBuffer(type);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poses,
                             MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        VertexConsumer output = buffers.getBuffer(RenderType.itemEntityTranslucentCull(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")));
        Matrix4f pose = poses.last().pose();
        Vector3f normal = new Matrix3f(poses.last().normal()).transform(new Vector3f(0.0F, 0.0F, 1.0F));
        // A unit square centred on the origin, facing +z.
        float[][] corners = {{-0.5F, -0.5F, 0, 1}, {0.5F, -0.5F, 1, 1}, {0.5F, 0.5F, 1, 0}, {-0.5F, 0.5F, 0, 0}};
        for (float[] corner : corners) {
            Vector3f position = pose.transformPosition(new Vector3f(corner[0], corner[1], 0.0F));
            output.addVertex(position.x, position.y, position.z, -1, corner[2], corner[3], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }
}
