/*
 * Drives AccessoryMotion.sample by hand on plain LivingEntity instances, bumping tickCount and
 * moving along z, and reads swayX to tell a wearer at rest (exactly 0) from one in motion (above
 * 0). Sampling keeps history per wearer and slot across calls, and an open screen freezes it. Each
 * test therefore starts from a cleared motion table with no screen open.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AccessoryMotion's reseeding and its caps on wearers and slots. */
class AccessoryMotionTest {
    /**
     * Shared by the helpers within one test, so its tickCount and position carry over from one
     * call to the next.
     */
    private final LivingEntity wearer = new LivingEntity(new Level());

    /**
     * Runs before each test so no history or open screen leaks in from an earlier one.
     */
    @BeforeEach
    void clear() {
        Minecraft.getInstance().setScreen(null);
        AccessoryMotion.clear();
    }

    /** Walks the wearer forward for some ticks, sampling the slot each tick. */
    private float walk(LivingEntity entity, String slot, int ticks) {
        // The first sample records the starting tick and position; with ticks = 0 the loop is
        // skipped and this sample is the result.
        float sway = AccessoryMotion.sample(entity, slot, 1f).swayX();
        for (int tick = 0; tick < ticks; tick++) {
            entity.tickCount++;
            // A step of 0.2 blocks per tick along z is the walk that the assertions expect to give
            // positive sway.
            entity.setPos(entity.getX(), entity.getY(), entity.getZ() + 0.2);
            sway = AccessoryMotion.sample(entity, slot, 1f).swayX();
        }
        return sway;
    }

    private float jumpTicks(int ticks) {
        // Advances time without moving, so only the gap in tickCount differs from a normal step; a
        // negative count rewinds.
        wearer.tickCount += ticks;
        return AccessoryMotion.sample(wearer, "necklace", 1f).swayX();
    }

    @Test
    void historyIsReseededAfterGapsRewindsAndJumps() {
        assertTrue(walk(wearer, "necklace", 6) > 0f);
        // Three skipped ticks are simulated; four restart the motion from rest.
        assertTrue(jumpTicks(3) > 0f);
        assertEquals(0f, jumpTicks(4));
        walk(wearer, "necklace", 6);
        // A tick count that goes backwards also reseeds from rest.
        assertEquals(0f, jumpTicks(-1));
        walk(wearer, "necklace", 6);
        wearer.tickCount++;
        // A 4.5-block move within one tick is treated as a jump and reseeds, unlike the 0.2-block
        // steps.
        wearer.setPos(0, 0, wearer.getZ() + 4.5);
        assertEquals(0f, AccessoryMotion.sample(wearer, "necklace", 1f).swayX());
        walk(wearer, "necklace", 6);
        // While this override scope is open, sway reads as exactly 0.
        try (AccessoryVisualConfig.Scope calm = AccessoryVisualConfig.override(
                new AccessoryVisualConfig.Settings(false, true, false, true, true, true, true))) {
            assertEquals(0f, AccessoryMotion.sample(wearer, "necklace", 1f).swayX());
        }
        walk(wearer, "necklace", 6);
        // A discarded wearer samples as at rest.
        wearer.discard();
        assertEquals(0f, AccessoryMotion.sample(wearer, "necklace", 1f).swayX());
    }

    @Test
    void pausedGameFreezesThePose() {
        walk(wearer, "necklace", 6);
        float before = AccessoryMotion.sample(wearer, "necklace", 1f).swayX();
        // With an empty screen open, two more walking ticks must return exactly the sway read
        // before.
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.Screen(null) {
        });
        try {
            assertEquals(before, walk(wearer, "necklace", 2));
        } finally {
            // Cleared in finally so a failed assertion does not leave the screen open for the next
            // test.
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Test
    void slotsAndWearersAreCapped() {
        for (int tick = 0; tick < 6; tick++) {
            wearer.tickCount++;
            wearer.setPos(0, 0, wearer.getZ() + 0.2);
            // 24 slots on one wearer, each given six ticks of walking, so every slot holds
            // positive sway before the 25th arrives.
            for (int slot = 0; slot < 24; slot++) AccessoryMotion.sample(wearer, "slot" + slot, 1f);
        }
        // A 25th slot drops the earliest one, which starts again from rest.
        AccessoryMotion.sample(wearer, "slot24", 1f);
        assertEquals(0f, AccessoryMotion.sample(wearer, "slot0", 1f).swayX());
        // slot23 keeps its history, so the new slot did not reset all of them.
        assertTrue(AccessoryMotion.sample(wearer, "slot23", 1f).swayX() > 0f);

        // 128 fresh wearers on the same level, each given six ticks of walking history.
        LivingEntity[] wearers = new LivingEntity[128];
        for (int i = 0; i < wearers.length; i++) {
            wearers[i] = new LivingEntity(wearer.level());
            walk(wearers[i], "necklace", 6);
        }
        AccessoryMotion.sample(new LivingEntity(wearer.level()), "necklace", 1f);
        // The 129th wearer dropped one of the others, which starts again from rest.
        int restarted = 0;
        // walk with zero ticks only samples once, so a 0 marks a wearer whose history was dropped;
        // which wearer is dropped is not asserted, only that there is at least one.
        for (LivingEntity other : wearers) restarted += walk(other, "necklace", 0) == 0f ? 1 : 0;
        assertTrue(restarted >= 1);
    }
}
