/*
 * Tilts the hanging parts of a wearable model by a sampled motion pose for one render, then puts
 * them back. apply finds which parts sway and the point they turn around, records each part's
 * pose, rotates positions and angles in place, and returns the scope. The caller renders, may call
 * transformIcon to tilt an icon the same way, and must close the scope so the recorded poses are
 * reloaded. When sway is off or no parts qualify, the shared inert instance comes back instead.
 */
package dev.fritz.epicaccessories;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fritz.epicaccessories.mixin.ModelPartGeometryAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;

final class AccessorySway implements AutoCloseable {
    /**
     * Shared no-op scope: with no saved parts and a null profile, close restores nothing and
     * transformIcon returns at once.
     */
    private static final AccessorySway NONE = new AccessorySway(List.of(), null, null);

    private final List<Saved> saved;
    private final WearableFallbackModels.Sway profile;
    private final Quaternionf rotation;
    private final float x;
    private final float y;
    private final float z;

    private AccessorySway(List<Saved> saved, WearableFallbackModels.Sway profile, Quaternionf rotation) {
        this(saved, profile, rotation, 0.0F, 0.0F);
    }

    /**
     * The pivot is the profile's point with shiftX and shiftY added to x and y; z is never
     * shifted, and a null profile puts the pivot at the origin.
     */
    private AccessorySway(List<Saved> saved, WearableFallbackModels.Sway profile, Quaternionf rotation, float shiftX, float shiftY) {
        this.saved = saved;
        this.profile = profile;
        this.rotation = rotation;
        this.x = profile == null ? 0.0F : profile.x() + shiftX;
        this.y = profile == null ? 0.0F : profile.y() + shiftY;
        this.z = profile == null ? 0.0F : profile.z();
    }

    static AccessorySway apply(WearableFallbackModels.Definition definition, SlotContext slot, float partialTick, float shiftX, float shiftY) {
        if (!AccessoryRenderContext.isActive() || !AccessoryVisualConfig.accessorySway()) return NONE;
        WearableFallbackModels.Sway profile = profile(definition);
        if (profile == null) return NONE;
        // The motion key joins definition id, slot identifier, index and cosmetic flag, so one
        // definition worn in two slots samples separate motion.
        ClothMotion.Pose motion = AccessoryMotion.sample(
            slot.entity(), definition.id() + "/" + slot.identifier() + "/" + slot.index() + "/" + slot.cosmetic(), partialTick);
        // Using -abs(swayX) gives the X tilt the same sign whichever way the sample swings, while
        // Z keeps its sign.
        Quaternionf rotation = new Quaternionf().rotationXYZ(-Math.abs(motion.swayX()), 0.0F, motion.swayZ());
        List<Saved> saved = profile.parts().stream().map(Saved::new).toList();
        AccessorySway scope = new AccessorySway(saved, profile, rotation, shiftX, shiftY);
        try {
            for (ModelPart part : profile.parts()) {
                // Rotates the part's pivot around the sway pivot: for slot_necklace with no shift
                // the pivot is (0, 3, -3.3), so a part at (0, 5, -3.3) is offset by (0, 2, 0),
                // rotated, then moved back.
                Vector3f position = new Vector3f(part.x - scope.x, part.y - scope.y, part.z - scope.z);
                rotation.transform(position).add(scope.x, scope.y, scope.z);
                Quaternionf orientation = new Quaternionf(rotation)
                    .mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
                Vector3f angles = orientation.getEulerAnglesZYX(new Vector3f());
                part.setPos(position.x, position.y, position.z);
                part.setRotation(angles.x, angles.y, angles.z);
            }
            return scope;
        } catch (RuntimeException failure) {
            scope.close();
            throw failure;
        }
    }

    /**
     * Without an explicit sway, only this mod's three listed paths get a built-in profile; any
     * other id yields null, meaning no sway.
     */
    private static WearableFallbackModels.Sway profile(WearableFallbackModels.Definition definition) {
        if (definition.sway() != null) return definition.sway();
        if (!definition.id().getNamespace().equals(EpicAccessories.MOD_ID)) return null;
        String[] names;
        float x;
        float y;
        float z;
        boolean icon;
        switch (definition.id().getPath()) {
            case "slot_necklace" -> {
                names = new String[] { "pendant" }; x = 0.0F; y = 3.0F; z = -3.3F; icon = true;
            }
            case "slot_charm" -> {
                names = new String[] { "charm_frame" }; x = 3.0F; y = 7.0F; z = -3.5F; icon = true;
            }
            case "stink_gland" -> {
                names = new String[] { "gland_body", "gland_lobe", "gland_neck", "gland_vein" }; x = 3.5F; y = 8.0F; z = -4.2F; icon = false;
            }
            default -> { return null; }
        }
        Map<String, ModelPart> children = ((ModelPartGeometryAccessor) definition.model().body).epicAccessories$children();
        List<ModelPart> selected = new ArrayList<>();
        for (String name : names) {
            // Selects body children named by the name, an underscore and digits, such as pendant_0
            // or pendant_12, but not pendant alone.
            List<Map.Entry<String, ModelPart>> matches = children.entrySet().stream()
                .filter(entry -> entry.getKey().matches(Pattern.quote(name) + "_[0-9]+"))
                .toList();
            // Zero or several matches for any name drop the whole profile rather than swaying a
            // partial or ambiguous set.
            if (matches.size() != 1) return null;
            selected.add(matches.get(0).getValue());
        }
        return new WearableFallbackModels.Sway("body", x, y, z, List.copyOf(selected), icon);
    }

    void transformIcon(PoseStack poses) {
        if (profile == null || !profile.icon()) return;
        // Model coordinates are sixteenths of a block, so a pivot y of 3 becomes 0.1875;
        // translating there, rotating and translating back turns the icon around the same point as
        // the parts.
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poses.mulPose(rotation);
        poses.translate(-x / 16.0F, -y / 16.0F, -z / 16.0F);
    }

    @Override
    public void close() {
        saved.forEach(Saved::restore);
    }

    private record Saved(ModelPart part, PartPose pose) {
        Saved(ModelPart part) {
            this(part, part.storePose());
        }

        void restore() {
            part.loadPose(pose);
        }
    }
}
