/*
 * Draws a generic model for worn Curios items that lack a renderer of their own. rendererFor
 * decides whether Curios gets the native renderer or this shared singleton. render repeats those
 * checks, resolves a WearableFallbackModels definition from the item's registry key and slot id,
 * and passes it to renderDefinition. renderDefinition copies the wearer's pose into the
 * definition's humanoid model and offsets parts by slot index. It then applies AccessorySway,
 * draws the textured model plus an optional item icon, and counts completed draws.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Fallback renderer for wearables that have no Curios renderer. */
public final class MissingCurioRenderer implements ICurioRenderer {
    public static final MissingCurioRenderer INSTANCE = new MissingCurioRenderer();
    /**
     * Wrapped once, so every fallback lookup returns the same Optional.
     */
    private static final Optional<ICurioRenderer> FALLBACK =
            Optional.of(INSTANCE);
    /**
     * Counts renderDefinition calls that reached the end of drawing; read through renderedCount.
     */
    private static long renders;

    private MissingCurioRenderer() {}

    /**
     * Returns the native result, which may be empty, when Curios has a renderer, another mod draws
     * the item, or fallback models are off. Otherwise it returns the fallback. For example, an
     * item with no Curios renderer and no external visual gets FALLBACK while the config is on.
     */
    public static Optional<ICurioRenderer> rendererFor(Item item) {
        Optional<ICurioRenderer> nativeRenderer = CuriosRendererRegistry.getRenderer(item);
        if (nativeRenderer.isPresent() || hasExternalVisual(item)
                || !AccessoryVisualConfig.fallbackModels()) {
            return nativeRenderer;
        }
        return FALLBACK;
    }

    /**
     * With dynamiclantern loaded, the vanilla lantern and soul lantern are left to it. Relics only
     * counts when it has a wearable renderer for the item.
     */
    private static boolean hasExternalVisual(Item item) {
        return (ModList.get().isLoaded("relics")
                && RelicsClientCompat.hasWearableRenderer(item))
                || (ModList.get().isLoaded("dynamiclantern")
                && (item == Items.LANTERN || item == Items.SOUL_LANTERN));
    }

    /**
     * False for a null slot or when no definition exists for this item and slot id.
     */
    public static boolean usesSkinning(ItemStack item, SlotContext slot) {
        if (slot == null) return false;
        var definition = WearableFallbackModels.resolve(
                BuiltInRegistries.ITEM.getKey(item.getItem()), slot.identifier());
        return definition != null && definition.skinning();
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack item, SlotContext slot, PoseStack poses,
            RenderLayerParent<T, M> parent, MultiBufferSource buffers,
            int light, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Checked on each call, so turning the config off stops drawing even through a renderer
        // handed out earlier.
        if (!AccessoryVisualConfig.fallbackModels()) return;
        // && binds tighter than ||, so a slot is skipped only when it is neither visible nor
        // cosmetic. The final pattern binds source for later use.
        if (item.isEmpty() || slot == null || slot.entity() == null || !slot.visible() && !slot.cosmetic()
                || slot.entity().isInvisible()
                || slot.entity() instanceof Player player && player.isSpectator()
                || !(parent.getModel() instanceof HumanoidModel<?> source)) return;

        // Items with their own Curios renderer or an external visual are left to it.
        if (CuriosRendererRegistry.getRenderer(item.getItem()).isPresent()
                || hasExternalVisual(item.getItem())) return;

        var definition = WearableFallbackModels.resolve(
                BuiltInRegistries.ITEM.getKey(item.getItem()),
                slot.identifier());
        // An item with no definition for this slot draws nothing.
        if (definition == null) return;
        renderDefinition(definition, item, slot, poses, source, buffers, light, partialTick);
    }

    public void renderDefinition(
            WearableFallbackModels.Definition definition, ItemStack item,
            SlotContext slot, PoseStack poses, HumanoidModel<?> source,
            MultiBufferSource buffers, int light) {
        // Uses a partial tick of 0 for callers without frame timing.
        renderDefinition(definition, item, slot, poses, source, buffers, light, 0.0F);
    }

    public void renderDefinition(
            WearableFallbackModels.Definition definition, ItemStack item,
            SlotContext slot, PoseStack poses, HumanoidModel<?> source,
            MultiBufferSource buffers, int light, float partialTick) {
        HumanoidModel<LivingEntity> model = definition.model();
        // The model takes the wearer's current pose, and setAllVisible then shows every part
        // regardless of the copied visibility.
        source.copyPropertiesTo(model);
        model.setAllVisible(true);

        // A hand model has exactly one anchor, and it is an arm.
        boolean rightHandModel = definition.anchors().size() == 1
                && definition.anchors().contains("right_arm");
        boolean leftHandModel = definition.anchors().size() == 1
                && definition.anchors().contains("left_arm");
        boolean handSlot = rightHandModel || leftHandModel;
        // Odd slot indices mirror to the other arm. For example, slot 3 on a right-arm model takes
        // the wearer's left-arm pose.
        boolean swapHand = handSlot && (slot.index() & 1) != 0;
        if (swapHand) {
            if (rightHandModel) model.rightArm.copyFrom(source.leftArm);
            else model.leftArm.copyFrom(source.rightArm);
        }

        // Odd slots move to the other arm; stacked hand items shift up, cycling every five.
        float x = swapHand ? (rightHandModel ? 2.0F : -2.0F) : 0.0F;
        // Pairs of slots share a height, cycling every five pairs. Index 7 gives 7/2=3 and 3%5=3,
        // so y is -2.4. Index 10 wraps to 0, and negative indices clamp to 0.
        float y = handSlot ? -0.8F * (Math.max(0, slot.index()) / 2 % 5) : 0.0F;
        // Body stacking applies only when the definition asks for offsets and anchors solely to
        // the body.
        boolean bodySlot = definition.stackOffsets() && definition.anchors().size() == 1
                && definition.anchors().contains("body");
        // Index%3 picks the column: 1 gives 1.5, 2 gives -1.5, and 0 or negative remainders give
        // 0.
        float bodyX = bodySlot ? slot.index() % 3 == 1 ? 1.5F
                : slot.index() % 3 == 2 ? -1.5F : 0.0F : 0.0F;
        // Rows advance every three slots and wrap after four. Index 7 gives 7/3=2 and 2%4=2, so
        // bodyY is 3.0.
        float bodyY = bodySlot ? Math.max(0, slot.index()) / 3 % 4 * 1.5F : 0.0F;
        // Each anchor's descendants are reset to their initial pose before the shift, so repeated
        // draws don't accumulate offsets. The anchor part itself keeps the pose copied from the
        // wearer.
        for (String anchor : definition.anchors()) {
            ModelPart part = WearableFallbackModels.part(model, anchor);
            float shiftX = anchor.endsWith("arm") ? x
                    : anchor.equals("body") ? bodyX : 0.0F;
            float shiftY = anchor.endsWith("arm") ? y
                    : anchor.equals("body") ? bodyY : 0.0F;
            part.getAllParts().filter(candidate -> candidate != part)
                    .forEach(candidate -> {
                        candidate.resetPose();
                        candidate.x += shiftX;
                        candidate.y += shiftY;
                    });
        }

        // The sway gets the same body offsets as the parts. It is closed in the finally block
        // after the pose is popped.
        AccessorySway sway = AccessorySway.apply(definition, slot, partialTick,
                bodyX, bodyY);

        poses.pushPose();
        try {
            // The foil buffer adds the enchantment glint when the item has foil. The texture is
            // chosen per definition, item and wearer.
            VertexConsumer output = ItemRenderer.getArmorFoilBuffer(buffers,
                    RenderType.entityCutoutNoCull(
                            WearableFallbackModels.textureFor(definition, item, slot.entity())),
                    item.hasFoil());
            // -1 packs full alpha with white, so the texture colors are drawn unchanged.
            model.renderToBuffer(poses, output, light, OverlayTexture.NO_OVERLAY, -1);
            WearableFallbackModels.Icon icon = definition.icon();
            if (icon != null) {
                poses.pushPose();
                try {
                    // The icon is placed in its anchor part's space, then swayed, then offset by
                    // its own pixel position plus the same slot shift as its anchor. For example,
                    // icon.x 2 on a swapped right arm gives (2+2)/16=0.25 blocks.
                    WearableFallbackModels.part(model, icon.anchor())
                            .translateAndRotate(poses);
                    sway.transformIcon(poses);
                    float iconX = icon.anchor().endsWith("arm") ? x
                            : icon.anchor().equals("body") ? bodyX : 0.0F;
                    float iconY = icon.anchor().endsWith("arm") ? y
                            : icon.anchor().equals("body") ? bodyY : 0.0F;
                    poses.translate((icon.x() + iconX) / 16.0F,
                            (icon.y() + iconY) / 16.0F, icon.z() / 16.0F);
                    // Rotations are applied in Z, Y, X order.
                    poses.mulPose(Axis.ZP.rotation(icon.zRot()));
                    poses.mulPose(Axis.YP.rotation(icon.yRot()));
                    poses.mulPose(Axis.XP.rotation(icon.xRot()));
                    // The y scale is negated, flipping the item vertically.
                    poses.scale(icon.size() / 16.0F, -icon.size() / 16.0F,
                            icon.size() / 16.0F);
                    Minecraft.getInstance().getItemRenderer().renderStatic(item,
                            ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                            poses, buffers, slot.entity().level(), slot.entity().getId());
                } finally {
                    poses.popPose();
                }
            }
            // Counted only when both the model and any icon were drawn without an exception.
            renders++;
        } finally {
            poses.popPose();
            sway.close();
        }
    }

    public static long renderedCount() {
        return renders;
    }
}
