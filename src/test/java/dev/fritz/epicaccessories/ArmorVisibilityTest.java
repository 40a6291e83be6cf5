package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import dev.fritz.epicaccessories.ArmorVisibility.BandBox;
import dev.fritz.epicaccessories.ArmorVisibility.BandShell;
import dev.fritz.epicaccessories.ArmorVisibility.Fit;

class ArmorVisibilityTest {
    @Test
    void slotAndPartTable() {
        // Never fitted, in any case, whatever is worn.
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(true, true, true, false, "BACK", "Chest"));
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(true, true, true, false, "cape", "Hand_R"));
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(true, true, true, false, "ring", null));
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(true, true, true, false, "ring", "Head"));
        // Arms follow the chestplate, centred on the outer side; slim arms widen more.
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(false, true, true, false, "hands", "Hand_R"));
        assertEquals(new Fit(-1f, 1.4f, 1.4f), ArmorVisibility.forEquipment(true, false, false, false, "hands", "Hand_R"));
        assertEquals(new Fit(0.5f, 1.65f, 1.4f), ArmorVisibility.forEquipment(true, false, false, true, null, "Arm_L"));
        // Thighs and legs-slot items follow leggings; other leg items follow boots.
        assertEquals(new Fit(0f, 1.3f, 1.3f), ArmorVisibility.forEquipment(false, true, false, false, "charm", "Thigh_L"));
        assertEquals(new Fit(0f, 1.3f, 1.3f), ArmorVisibility.forEquipment(false, true, false, false, "Legs", "Leg_R"));
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(false, true, false, false, "feet", "Leg_R"));
        assertEquals(new Fit(0f, 1.55f, 1.55f), ArmorVisibility.forEquipment(false, false, true, false, "feet", "Leg_R"));
        // The chest follows the chestplate, and a belt also the leggings.
        assertEquals(new Fit(0f, 1.3f, 1.6f), ArmorVisibility.forEquipment(true, false, false, false, "necklace", "Chest"));
        assertEquals(new Fit(0f, 1.3f, 1.6f), ArmorVisibility.forEquipment(false, true, false, false, "belt", "Chest"));
        assertSame(Fit.IDENTITY, ArmorVisibility.forEquipment(false, true, false, false, "necklace", "Chest"));
    }

    @Test
    void shellFittingOnlyReducesTheWidening() {
        Fit declared = new Fit(2f, 1.3f, 1.3f);
        assertEquals(new Fit(2f, 5.2f / 4.5f, 1.3f), ArmorVisibility.fitToShell(declared, 4.5f, 2f, 5.2f, 3.2f));
        assertSame(Fit.IDENTITY, ArmorVisibility.fitToShell(declared, 6f, 6f, 5.2f, 3.2f));
        assertSame(declared, ArmorVisibility.fitToShell(declared, Float.POSITIVE_INFINITY, 2f, 5.2f, 3.2f));
        // The renderer's own scale counts: a radius of 2 drawn twice as large already clears 3.2.
        assertSame(Fit.IDENTITY, ArmorVisibility.fitToScaledShell(declared, 2f, 2f, 2f, 2f, 3.2f, 3.2f));
        assertSame(Fit.IDENTITY, ArmorVisibility.fitToScaledShell(declared, 2f, 2f, 0f, 1f, 3.2f, 3.2f));
    }

    @Test
    void segmentedBandFindsTheSmallestRingAroundTheCentre() {
        List<BandBox> ring = List.of(
                new BandBox(-5f, 0f, -1f, -4f, 1f, 1f), new BandBox(4f, 0f, -1f, 5f, 1f, 1f),
                new BandBox(-1f, 0f, -4f, 1f, 1f, -3f), new BandBox(-1f, 0f, 2f, 1f, 1f, 3f));
        assertEquals(new BandShell(0f, 5f, 3f), ArmorVisibility.segmentedBand(ring, 0f));
        // A missing side, or a ring centred too far from the fit centre, gives nothing.
        assertNull(ArmorVisibility.segmentedBand(ring.subList(0, 3), 0f));
        assertNull(ArmorVisibility.segmentedBand(ring, 2f));
        // Boxes at another height do not join the ring.
        List<BandBox> stepped = List.of(ring.get(0), ring.get(1), ring.get(2), new BandBox(-1f, 3f, 2f, 1f, 4f, 3f));
        assertNull(ArmorVisibility.segmentedBand(stepped, 0f));
    }

    @Test
    void fitScalesAboutItsVerticalCentreLine() {
        Matrix4f pose = new Fit(16f, 2f, 3f).appendTo(new Matrix4f());
        assertEquals(new Vector3f(1f, 5f, 0f), pose.transformPosition(new Vector3f(1f, 5f, 0f)));
        assertEquals(new Vector3f(3f, 1f, 3f), pose.transformPosition(new Vector3f(2f, 1f, 1f)));
    }

    @Test
    void attachmentMatricesKeepTheirOrder() {
        assertEquals(new Vector3f(0f, 1f, 0f), AttachmentMatrices.vanillaToArmature().transformPosition(new Vector3f(0f, 0.5f, 0f)));
        Matrix4f attached = AttachmentMatrices.attach(new Matrix4f().translation(1f, 0f, 0f),
                new Matrix4f().rotationZ((float) Math.PI / 2), new Matrix4f().translation(0f, -1f, 0f),
                new Matrix4f().scaling(2f), 16f, 0f, 0f);
        // Pivot 1 block, scale 2, flip into armature space, inverse bind, joint, base.
        Vector3f origin = attached.transformPosition(new Vector3f());
        assertEquals(0f, origin.distance(0.5f, -2f, 0f), 1e-5f);
    }
}
