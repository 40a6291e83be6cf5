/*
 * Shows the visual options as a grid of on/off buttons that write straight to the config values,
 * saving the spec when the screen closes. Each click flips one value, clears accessory motion,
 * relabels its button and rechecks which buttons may be pressed; the defaults button resets every
 * value and rebuilds the widgets.
 */
package dev.fritz.epicaccessories;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class AccessoryVisualConfigScreen extends Screen {
    private final Screen parent;
    private final List<Button> enhancedButtons = new ArrayList<>();
    private Button windButton;

    public AccessoryVisualConfigScreen(Screen parent) {
        super(Component.translatable("epic_accessories.config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on rebuildWidgets, so the list is emptied to drop buttons from the
        // previous layout.
        enhancedButtons.clear();
        // Two 150-wide columns 160 apart span 155 either side of centre; top stays at least 38,
        // below the title drawn at 16, e.g. height 240 gives top 54.
        int left = width / 2 - 155;
        int top = Math.max(38, height / 2 - 66);
        addToggle(left, top, "classicLook", AccessoryVisualConfig.CLASSIC_LOOK::get,
            AccessoryVisualConfig.CLASSIC_LOOK::set, false);
        addToggle(left + 160, top, "fallbackModels", AccessoryVisualConfig.FALLBACK_MODELS::get,
            AccessoryVisualConfig.FALLBACK_MODELS::set, false);
        addToggle(left, top + 26, "clothMotion", AccessoryVisualConfig.CLOTH_MOTION::get,
            AccessoryVisualConfig.CLOTH_MOTION::set, true);
        windButton = addToggle(left + 160, top + 26, "windMotion", AccessoryVisualConfig.WIND_MOTION::get,
            AccessoryVisualConfig.WIND_MOTION::set, true);
        addToggle(left, top + 52, "accessorySway", AccessoryVisualConfig.ACCESSORY_SWAY::get,
            AccessoryVisualConfig.ACCESSORY_SWAY::set, true);
        addToggle(left + 160, top + 52, "armorVisibility", AccessoryVisualConfig.ARMOR_VISIBILITY::get,
            AccessoryVisualConfig.ARMOR_VISIBILITY::set, true);
        addToggle(left, top + 78, "enhancedModels", AccessoryVisualConfig.ENHANCED_MODELS::get,
            AccessoryVisualConfig.ENHANCED_MODELS::set, true);
        addRenderableWidget(Button.builder(Component.translatable("epic_accessories.config.defaults"), button -> {
            AccessoryVisualConfig.restoreDefaults();
            AccessoryMotion.clear();
            // Rebuilding reads every value again so labels and enabled states match the reset
            // values.
            rebuildWidgets();
        }).bounds(left + 160, top + 78, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
            .bounds(width / 2 - 75, top + 112, 150, 20).build());
        updateAvailability();
    }

    private Button addToggle(int x, int y, String name, BooleanSupplier getter,
                             Consumer<Boolean> setter, boolean enhanced) {
        String key = "epic_accessories.config." + name;
        Button button = addRenderableWidget(Button.builder(toggleText(key, getter.getAsBoolean()), clicked -> {
            // The label is read back through the getter after the write, so it shows the stored
            // value.
            setter.accept(!getter.getAsBoolean());
            AccessoryMotion.clear();
            clicked.setMessage(toggleText(key, getter.getAsBoolean()));
            updateAvailability();
        }).bounds(x, y, 150, 20).tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build());
        // Marked buttons are the options that classicLook overrides in AccessoryVisualConfig's
        // helpers.
        if (enhanced) enhancedButtons.add(button);
        return button;
    }

    private void updateAvailability() {
        boolean enabled = !AccessoryVisualConfig.CLASSIC_LOOK.get();
        enhancedButtons.forEach(button -> button.active = enabled);
        // windButton is also in enhancedButtons; this runs afterwards and additionally requires
        // clothMotion, matching windMotion(), and skips while the button is not yet assigned.
        if (windButton != null) windButton.active = enabled && AccessoryVisualConfig.CLOTH_MOTION.get();
    }

    private static Component toggleText(String key, boolean value) {
        // Vanilla's generic value format joins the option name with ON or OFF.
        return Component.translatable("options.generic_value", Component.translatable(key),
            value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    @Override
    public void onClose() {
        // Saves the spec before returning to the screen that opened this one; without a client
        // instance it only saves.
        AccessoryVisualConfig.SPEC.save();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Title is drawn after the widgets, centred in white.
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF);
    }
}
