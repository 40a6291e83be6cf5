package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: gloves and boots are widened over worn armour, as far as their shell needs. */
class ArmorClearanceTest {
    private static final RenderType GLOVE = Frames.cutout("epic_accessories:textures/wearable/slot_hand.png");
    private static final RenderType BOOT = Frames.cutout("test:textures/curio/boot.png");

    @TempDir
    Path game;

    @Test
    void glovesWidenOverAChestplateAndBootsOverBoots() {
        StandInClient client = Frames.client(game);
        client.wear("hands", "test:glove", "none");
        client.wear("feet", "test:boot", "box:right_leg");
        var bare = client.tick("still");
        client.wearArmor(EquipmentSlot.CHEST);
        client.wearArmor(EquipmentSlot.FEET);
        var armoured = client.tick("still");
        // The 5-pixel band reaches the 3.2-pixel clearance at 3.2 / 2.5; the 4-pixel box stops at
        // the declared boot scale, 1.55.
        assertEquals(1.28F, Frames.extent(armoured.vertices(GLOVE), 0) / Frames.extent(bare.vertices(GLOVE), 0), 1.0E-3F);
        assertEquals(1.28F, Frames.extent(armoured.vertices(GLOVE), 2) / Frames.extent(bare.vertices(GLOVE), 2), 1.0E-3F);
        assertEquals(1.55F, Frames.extent(armoured.vertices(BOOT), 0) / Frames.extent(bare.vertices(BOOT), 0), 1.0E-3F);
        assertEquals(1.0F, Frames.extent(armoured.vertices(BOOT), 1) / Frames.extent(bare.vertices(BOOT), 1), 1.0E-3F);
    }
}
