package dev.fritz.epicaccessories;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The mod's wearable models, one JSON file each under assets/epic_accessories/wearables/. A file
 * with "slots" is the generic holder of those Curios slots; one without is fitted to every item
 * whose path is the file's name. Each anchor part (a humanoid part name) holds the listed cubes as
 * children named &lt;name&gt;_&lt;index&gt;, posed at their pivot. Files carry no sway of their own, so
 * AccessorySway's built-in table supplies it.
 */
public final class WearableFallbackModels {
    private static final List<String> PARTS =
            List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Replaced whole on every reload, so a render never sees a half-loaded set.
     */
    private static volatile Loaded loaded = new Loaded(Map.of(), Map.of());

    private WearableFallbackModels() {}

    public record Definition(ResourceLocation id, HumanoidModel<LivingEntity> model, List<String> anchors,
                             boolean skinning, boolean stackOffsets, Icon icon, Sway sway) {}

    /** Offsets are in model pixels from the anchor, rotations in radians, size in pixels. */
    public record Icon(String anchor, float x, float y, float z, float xRot, float yRot, float zRot, float size) {}

    /** The pivot is in model pixels; parts are the anchor children that swing about it. */
    public record Sway(String anchor, float x, float y, float z, List<ModelPart> parts, boolean icon) {}

    private record Loaded(Map<String, Definition> fitted, Map<String, Definition> bySlot) {}

    /** Reload listener: reads and builds every definition; a broken file is skipped with a warning. */
    public static void reload(ResourceManager manager) {
        Map<String, Definition> fitted = new HashMap<>();
        Map<String, Definition> bySlot = new HashMap<>();
        manager.listResources("wearables", id -> id.getNamespace().equals(EpicAccessories.MOD_ID)
                && id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String name = file.getPath().substring("wearables/".length(), file.getPath().length() - ".json".length());
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Definition definition = build(ResourceLocation.fromNamespaceAndPath(EpicAccessories.MOD_ID, name), json);
                if (json.has("slots")) {
                    json.getAsJsonArray("slots").forEach(slot -> bySlot.put(slot.getAsString(), definition));
                } else {
                    fitted.put(name, definition);
                }
            } catch (Exception failure) {
                LogUtils.getLogger().warn("Skipping wearable definition {}", file, failure);
            }
        });
        loaded = new Loaded(Map.copyOf(fitted), Map.copyOf(bySlot));
    }

    /**
     * The definition fitted to the item while enhanced models are on, else the slot's generic
     * holder, else null.
     */
    public static Definition resolve(ResourceLocation item, String slot) {
        Loaded current = loaded;
        Definition definition = AccessoryVisualConfig.enhancedModels() ? current.fitted().get(item.getPath()) : null;
        return definition != null ? definition : current.bySlot().get(slot);
    }

    public static ModelPart part(HumanoidModel<?> model, String anchor) {
        return switch (anchor) {
            case "head" -> model.head;
            case "hat" -> model.hat;
            case "body" -> model.body;
            case "right_arm" -> model.rightArm;
            case "left_arm" -> model.leftArm;
            case "right_leg" -> model.rightLeg;
            case "left_leg" -> model.leftLeg;
            default -> throw new IllegalArgumentException("Unknown anchor " + anchor);
        };
    }

    /** Every item and wearer of one definition shares its texture. */
    public static ResourceLocation textureFor(Definition definition, ItemStack item, LivingEntity wearer) {
        return ResourceLocation.fromNamespaceAndPath(definition.id().getNamespace(),
                "textures/wearable/" + definition.id().getPath() + ".png");
    }

    private static Definition build(ResourceLocation id, JsonObject json) {
        JsonObject anchors = json.getAsJsonObject("parts");
        int textureWidth = json.has("texture_size") ? json.getAsJsonArray("texture_size").get(0).getAsInt() : 32;
        int textureHeight = json.has("texture_size") ? json.getAsJsonArray("texture_size").get(1).getAsInt() : 32;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : PARTS) {
            Map<String, ModelPart> children = new LinkedHashMap<>();
            JsonArray cubes = anchors.has(name) ? anchors.getAsJsonArray(name) : new JsonArray();
            for (int index = 0; index < cubes.size(); index++) {
                JsonObject cube = cubes.get(index).getAsJsonObject();
                float[] pivot = floats(cube, "pivot", 3);
                float[] from = floats(cube, "from", 3);
                float[] size = floats(cube, "size", 3);
                float[] uv = floats(cube, "uv", 2);
                // Cube coordinates are written in anchor space and stored relative to the pivot.
                ModelPart child = new ModelPart(List.of(new ModelPart.Cube((int) uv[0], (int) uv[1],
                        from[0] - pivot[0], from[1] - pivot[1], from[2] - pivot[2], size[0], size[1], size[2],
                        textureWidth, textureHeight)), Map.of());
                PartPose pose = PartPose.offset(pivot[0], pivot[1], pivot[2]);
                child.loadPose(pose);
                child.setInitialPose(pose);
                children.put(cube.get("name").getAsString() + "_" + index, child);
            }
            parts.put(name, new ModelPart(List.of(), children));
        }
        for (String anchor : anchors.keySet()) {
            if (!PARTS.contains(anchor)) throw new IllegalArgumentException("Unknown anchor " + anchor);
        }
        HumanoidModel<LivingEntity> model = new HumanoidModel<>(new ModelPart(List.of(), parts));
        Icon icon = null;
        if (json.has("icon")) {
            JsonObject object = json.getAsJsonObject("icon");
            float[] offset = floats(object, "offset", 3);
            float[] rotation = floats(object, "rotation", 3);
            icon = new Icon(object.get("anchor").getAsString(), offset[0], offset[1], offset[2],
                    (float) Math.toRadians(rotation[0]), (float) Math.toRadians(rotation[1]),
                    (float) Math.toRadians(rotation[2]), object.get("size").getAsFloat());
        }
        return new Definition(id, model, List.copyOf(anchors.keySet()),
                json.has("skinning") && json.get("skinning").getAsBoolean(),
                json.has("stack_offsets") && json.get("stack_offsets").getAsBoolean(), icon, null);
    }

    /** A missing array reads as zeros. */
    private static float[] floats(JsonObject json, String key, int length) {
        float[] values = new float[length];
        JsonElement element = json.get(key);
        if (element != null) {
            for (int i = 0; i < length; i++) values[i] = element.getAsJsonArray().get(i).getAsFloat();
        }
        return values;
    }
}
