package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;

import it.hurts.sskirillss.relics.client.layer.BackLayer;
import it.hurts.sskirillss.relics.client.layer.BeltLayer;
import it.hurts.sskirillss.relics.client.layer.BraceletLayer;
import it.hurts.sskirillss.relics.client.layer.FeetLayer;
import it.hurts.sskirillss.relics.client.layer.HandsLayer;
import it.hurts.sskirillss.relics.client.layer.HeadLayer;
import it.hurts.sskirillss.relics.client.layer.NecklaceLayer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.p3pp3rf1y.sophisticatedbackpacks.client.render.BackpackLayerRenderer;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The stand-in host's part of running the mod: loads it with the stand-in loader, runs its reload
 * listeners over the class path's assets, builds the player renderer with the Curios layer (and the
 * layers of the optional mods loaded), lets Epic Fight's modify event patch it, and renders the
 * player once a tick.
 */
public final class StandInClient {
    public static final int FULL_BRIGHT = 0xF000F0;

    public final ModContainer container;
    public final AbstractClientPlayer player;
    public final PatchedLivingEntityRenderer playerRenderer;
    public final LivingEntityPatch<AbstractClientPlayer> patch;
    private final Map<String, Integer> slotCounts = new HashMap<>();

    public StandInClient(Path gameDirectory, Set<String> optionalMods, boolean slimArms) {
        // The game starts with no screen open.
        Minecraft.getInstance().setScreen(null);
        container = ModLoader.load(gameDirectory, optionalMods).get(0);
        reloadResources();
        player = new AbstractClientPlayer(new Level(), new PlayerSkin(slimArms ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE));
        LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> vanilla =
                new LivingEntityRenderer<>(playerModel(slimArms));
        vanilla.addLayer(new CuriosLayer<>(vanilla));
        if (ModList.get().isLoaded("relics")) {
            List.of(new HeadLayer<>(vanilla), new FeetLayer<>(vanilla), new HandsLayer<>(vanilla),
                    new NecklaceLayer<>(vanilla), new BackLayer<>(vanilla), new BeltLayer<>(vanilla),
                    new BraceletLayer<>(vanilla)).forEach(vanilla::addLayer);
        }
        if (ModList.get().isLoaded("sophisticatedbackpacks")) vanilla.addLayer(new BackpackLayerRenderer<>(vanilla));
        playerRenderer = new PatchedLivingEntityRenderer(vanilla);
        EpicFightClientEventHooks.Registry.MODIFY_PATCHED_ENTITY.post(
                new RegisterPatchedRenderersEvent.ModifyEntity(Map.of(EntityType.PLAYER, playerRenderer)));
        patch = new LivingEntityPatch<>(player, new HumanoidArmature());
    }

    /** Posts the reload-listener event and runs the listeners over the class path's assets. */
    public void reloadResources() {
        RegisterClientReloadListenersEvent reload = container.getEventBus().post(new RegisterClientReloadListenersEvent());
        reload.getListeners().forEach(listener -> listener.onResourceManagerReload(ClassPathResourceManager.INSTANCE));
    }

    /** The player model's parts carry only their poses; Epic Fight draws the player's own mesh. */
    private static HumanoidModel<AbstractClientPlayer> playerModel(boolean slimArms) {
        float armY = slimArms ? 2.5F : 2.0F;
        Map<String, PartPose> pivots = new LinkedHashMap<>();
        pivots.put("head", PartPose.ZERO);
        pivots.put("hat", PartPose.ZERO);
        pivots.put("body", PartPose.ZERO);
        pivots.put("right_arm", PartPose.offset(-5.0F, armY, 0.0F));
        pivots.put("left_arm", PartPose.offset(5.0F, armY, 0.0F));
        pivots.put("right_leg", PartPose.offset(-1.9F, 12.0F, 0.0F));
        pivots.put("left_leg", PartPose.offset(1.9F, 12.0F, 0.0F));
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        pivots.forEach((name, pose) -> {
            ModelPart part = new ModelPart(List.of(), Map.of());
            part.loadPose(pose);
            part.setInitialPose(pose);
            parts.put(name, part);
        });
        return new HumanoidModel<>(new ModelPart(List.of(), parts));
    }

    /**
     * Puts the item on in the next index of the slot. Its renderer: "none", "box:&lt;parent part&gt;"
     * (a third-party renderer drawing a box with that parent-model part) or "native" (an Epic
     * Fight native renderer).
     */
    public ItemStack wear(String slot, String itemId, String renderer) {
        Item item = Items.byId(itemId);
        if (renderer.startsWith("box:")) {
            CuriosRendererRegistry.register(item, () -> new BoxCurioRenderer(renderer.substring("box:".length())));
        } else if (renderer.equals("native")) {
            CuriosRendererRegistry.register(item, NativeCurioRenderer::new);
        } else if (!renderer.equals("none")) {
            throw new IllegalArgumentException("Unknown renderer " + renderer);
        }
        int index = slotCounts.merge(slot, 1, Integer::sum) - 1;
        ItemStack stack = new ItemStack(item);
        CuriosApi.equip(new SlotContext(slot, player, index, false, true), stack);
        return stack;
    }

    /** Iron armour in that slot. */
    public void wearArmor(EquipmentSlot slot) {
        String piece = switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
        };
        player.setItemSlot(slot, new ItemStack(Items.byId("minecraft:iron_" + piece)));
    }

    /** Advances one tick standing still, walking forward or crouching, then renders the player. */
    public RecordingBufferSource tick(String motion) {
        player.tickCount++;
        boolean walking = motion.equals("walk");
        player.setCrouching(motion.equals("crouch"));
        if (walking) player.setPos(player.getX(), player.getY(), player.getZ() + 0.2);
        player.walkAnimation.update(walking ? 1.0F : 0.0F);
        RecordingBufferSource buffers = new RecordingBufferSource();
        playerRenderer.render(player, patch, new PoseStack(), buffers, FULL_BRIGHT, 0.5F);
        return buffers;
    }

    /** Opens the mod's config screen from the mod list, as its config button does. */
    public Screen openConfigScreen() {
        Screen modList = new Screen(Component.translatable("fml.menu.mods.title")) {
        };
        Minecraft.getInstance().setScreen(modList);
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, modList);
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    /** Clicks the middle of the open screen's named button; false when it did not react. */
    public static boolean press(String name) {
        Button button = Minecraft.getInstance().screen().children().stream()
                .filter(candidate -> buttonName(candidate).equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button " + name));
        return button.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
    }

    /** The last part of the button's translation key: a setting's name, "defaults" or "done". */
    public static String buttonName(Button button) {
        Component message = button.getMessage();
        Object[] args = message.getArgs();
        String key = args.length > 0 && args[0] instanceof Component setting ? setting.getKey() : message.getKey();
        return key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
