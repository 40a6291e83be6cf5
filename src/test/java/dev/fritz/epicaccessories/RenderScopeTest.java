/*
 * Drives AccessoryRenderContext directly and checks how MissingCurioRenderer chooses and draws.
 * The open() helper passes a CuriosLayer when curiosPass is true and null otherwise, which is what
 * isCuriosRenderActive later reports. Contexts are opened in try-with-resources and nest. Closing
 * an inner one brings back the outer one's state, and closing the last leaves no context active.
 * Further tests check that a renderer that throws leaves the pose stack and item count as they
 * were. They also check which renderer rendererFor returns for each item under the loaded mods,
 * and when the fallback renderer draws nothing.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.main.RecordingBufferSource;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** AccessoryRenderContext's nesting and restoring, and which renderer draws a curio. */
class RenderScopeTest {
    @TempDir
    Path game;

    /**
     * The raw cast and the suppressed warnings let client.patch be passed where LivingEntityPatch
     * is expected; the joint array is passed through unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static AccessoryRenderContext open(StandInClient client, boolean curiosPass, OpenMatrix4f[] joints,
                                               PoseStack poses) {
        return AccessoryRenderContext.open((LivingEntityPatch) client.patch, client.player,
                curiosPass ? new CuriosLayer<>(() -> null) : null, poses, joints, 0f, 0f, 0f, 0f);
    }

    @Test
    void contextsNestAndCrouchAngleNeedsTheStandardArmature() {
        StandInClient client = Frames.client(game);
        PoseStack poses = new PoseStack();
        // With no context open there is no crouch angle, so it reads NaN.
        assertTrue(Float.isNaN(AccessoryRenderContext.clothCrouchAngle()));
        try (AccessoryRenderContext outer = open(client, true, client.patch.getPoseMatrices(0f), poses)) {
            // Player not crouching gives an angle of 0.
            assertEquals(0f, AccessoryRenderContext.clothCrouchAngle(), 1e-6f);
            client.player.setCrouching(true);
            // Crouching is set before the inner context opens, and the inner context has no
            // CuriosLayer.
            try (AccessoryRenderContext inner = open(client, false, client.patch.getPoseMatrices(0f), poses)) {
                assertFalse(AccessoryRenderContext.isCuriosRenderActive());
                // A crouching player gives -0.5 while the inner context is the newest one.
                assertEquals(-0.5f, AccessoryRenderContext.clothCrouchAngle(), 1e-5f);
            }
            // Closing the inner context brings back the outer one's Curios pass flag.
            assertTrue(AccessoryRenderContext.isCuriosRenderActive());
            // A joint array of three null entries does not cover the standard armature, so the
            // crouch angle is NaN again.
            try (AccessoryRenderContext partial = open(client, true, new OpenMatrix4f[3], poses)) {
                assertTrue(Float.isNaN(AccessoryRenderContext.clothCrouchAngle()));
            }
        }
        // Once the outer context closes, nothing is active.
        assertFalse(AccessoryRenderContext.isActive());
    }

    @Test
    void failedRenderRestoresTheStackAndCountsNothing() {
        StandInClient client = Frames.client(game);
        PoseStack poses = new PoseStack();
        PoseStack.Pose top = poses.last();
        // A renderer that throws on every call.
        ICurioRenderer failing = new ICurioRenderer() {
            @Override
            public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack item, SlotContext slot,
                    PoseStack stack, RenderLayerParent<T, M> parent, net.minecraft.client.renderer.MultiBufferSource buffers,
                    int light, float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
                throw new IllegalStateException("renderer failed");
            }
        };
        try (AccessoryRenderContext context = open(client, true, client.patch.getPoseMatrices(0f), poses)) {
            // The fallback is captured from the same pose stack before the render call.
            context.captureFallback(poses);
            long rendered = AccessoryRenderContext.renderedItemCount();
            ItemStack stack = new ItemStack(Items.byId("test:failing"));
            SlotContext slot = new SlotContext("ring", client.player, 0, false, true);
            // The exception comes out of AccessoryRenderContext.render rather than being
            // swallowed.
            assertThrows(IllegalStateException.class, () -> AccessoryRenderContext.render(failing, stack, slot, poses,
                    () -> null, new RecordingBufferSource(), 0, 0f, 0f, 0f, 0f, 0f, 0f));
            // The same Pose object is still on top, so the failed render left the stack as deep as
            // before.
            assertSame(top, poses.last());
            // A render that throws is not counted as a rendered item.
            assertEquals(rendered, AccessoryRenderContext.renderedItemCount());
        }
    }

    @Test
    void rendererChoiceAndSkippedSlots() {
        ICurioRenderer registered = new net.minecraft.client.main.BoxCurioRenderer("body");
        CuriosRendererRegistry.register(Items.byId("test:boxed"), () -> registered);
        // With relics and dynamiclantern loaded, a registered renderer is returned as is. The
        // leafy mantle and the soul lantern get no renderer, since their mods draw them. An
        // unregistered plain item gets the shared fallback instance.
        StandInClient client = Frames.client(game, "relics", "dynamiclantern");
        assertSame(registered, MissingCurioRenderer.rendererFor(Items.byId("test:boxed")).orElseThrow());
        assertEquals(Optional.empty(), MissingCurioRenderer.rendererFor(Items.byId("relics:leafy_mantle")));
        assertEquals(Optional.empty(), MissingCurioRenderer.rendererFor(Items.SOUL_LANTERN));
        assertSame(MissingCurioRenderer.INSTANCE, MissingCurioRenderer.rendererFor(Items.byId("test:plain")).orElseThrow());
        // Creating a client without the optional mods changes the answer, so the leafy mantle now
        // falls back too.
        Frames.client(game);
        assertSame(MissingCurioRenderer.INSTANCE, MissingCurioRenderer.rendererFor(Items.byId("relics:leafy_mantle")).orElseThrow());

        // Hidden slots draw only when cosmetic; a parent that is not humanoid draws nothing.
        HumanoidModel<LivingEntity> parent = WearableFallbackModels.resolve(ResourceLocation.parse("test:x"), "belt").model();
        ItemStack amulet = new ItemStack(Items.byId("test:hidden_amulet"));
        for (boolean cosmetic : List.of(false, true)) {
            RecordingBufferSource buffers = new RecordingBufferSource();
            // The last SlotContext argument is false, so the slot is hidden; only the cosmetic
            // pass draws.
            MissingCurioRenderer.INSTANCE.render(amulet, new SlotContext("necklace", client.player, 0, cosmetic, false),
                    new PoseStack(), () -> parent, buffers, 0, 0f, 0f, 0f, 0f, 0f, 0f);
            assertEquals(cosmetic, !buffers.all().isEmpty());
        }
        RecordingBufferSource buffers = new RecordingBufferSource();
        // A visible slot, but the parent supplier gives null rather than a humanoid model, so
        // nothing is drawn.
        MissingCurioRenderer.INSTANCE.render(amulet, new SlotContext("necklace", client.player, 0, false, true),
                new PoseStack(), () -> null, buffers, 0, 0f, 0f, 0f, 0f, 0f, 0f);
        assertTrue(buffers.all().isEmpty());
    }
}
