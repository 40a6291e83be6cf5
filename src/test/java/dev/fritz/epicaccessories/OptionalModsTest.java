/*
 * Covers three optional integrations, each turned on by passing its mod id to Frames.client. The
 * backpack layer's box must move with the Chest joint. A probe renderer records the Dynamic
 * Lantern guard flag from inside the Curios pass, and a lantern on the belt gets no fallback
 * holder while dynamiclantern is loaded but does without it. A frost relic and an anklet share the
 * same left-leg box renderer, yet the relic must follow Thigh_L and the anklet Leg_L.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.com.dynamiclantern.client.EpicFightCuriosFallbackGuard;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** J10 Sophisticated Backpacks, J11 Dynamic Lantern and J12 the thigh charm. */
class OptionalModsTest {
    @TempDir
    Path game;

    @Test
    void backpackLayerIsDrawnOnTheChestJoint() {
        StandInClient client = Frames.client(game, "sophisticatedbackpacks");
        client.wear("back", "sophisticatedbackpacks:backpack", "none");
        RenderType backpack = Frames.cutout("sophisticatedbackpacks:textures/entity/backpack.png");
        List<Vector3f> still = client.tick("still").vertices(backpack);
        // One box, 24 vertices.
        assertEquals(24, still.size());
        List<Vector3f> crouching = client.tick("crouch").vertices(backpack);
        // Crouching moves the chest, so the backpack must move by the Chest skinning matrix.
        Frames.assertMoved(Frames.skin(client, "Chest"), still, crouching);
    }

    @Test
    void lanternGuardReportsTheCuriosPassAsSuppressed() {
        List<Boolean> seen = new ArrayList<>();
        // The probe renderer records the guard flag at the moment Curios calls it, which is the
        // only place the flag is observed inside the pass.
        CuriosRendererRegistry.register(Items.byId("test:guard_probe"), () -> new ICurioRenderer() {
            @Override
            public <T extends LivingEntity, M extends EntityModel<T>> void render(
                    ItemStack item, SlotContext slot, PoseStack poses, RenderLayerParent<T, M> parent,
                    MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount,
                    float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                seen.add(EpicFightCuriosFallbackGuard.isSuppressedLayerCall());
            }
        });
        StandInClient client = Frames.client(game, "dynamiclantern");
        client.wear("charm", "test:guard_probe", "none");
        client.wear("belt", "minecraft:lantern", "none");
        RenderType belt = Frames.cutout("epic_accessories:textures/wearable/slot_belt.png");
        // Dynamic Lantern draws lanterns itself, so they get no fallback model.
        assertTrue(client.tick("still").vertices(belt).isEmpty());
        // Exactly one probe call happened, in the single frame, and it saw the flag set.
        assertEquals(List.of(true), seen);
        // Outside the pass the flag reads false again.
        assertFalse(EpicFightCuriosFallbackGuard.isSuppressedLayerCall());

        // A second client on the same game directory without dynamiclantern; the lantern now falls
        // back to the 24-vertex belt holder.
        StandInClient without = Frames.client(game);
        without.wear("belt", "minecraft:lantern", "none");
        assertEquals(24, without.tick("still").vertices(belt).size());
    }

    @Test
    void thighCharmBindsToTheLeftThighInsteadOfTheLeg() {
        StandInClient client = Frames.client(game);
        // Both items use box:left_leg, so only the item id decides whether the box binds to the
        // thigh or the lower leg.
        client.wear("charm", "relicsofrain:frost_relic", "box:left_leg");
        client.wear("charm", "test:anklet", "box:left_leg");
        RenderType charm = Frames.cutout("relicsofrain:textures/curio/frost_relic.png");
        RenderType anklet = Frames.cutout("test:textures/curio/anklet.png");
        var still = client.tick("still");
        // Four walk ticks move the legs away from the still pose before the captured frame.
        for (int tick = 0; tick < 4; tick++) client.tick("walk");
        var walking = client.tick("walk");
        Frames.assertMoved(Frames.skin(client, "Thigh_L"), still.vertices(charm), walking.vertices(charm));
        Frames.assertMoved(Frames.skin(client, "Leg_L"), still.vertices(anklet), walking.vertices(anklet));
    }
}
