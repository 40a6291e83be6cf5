package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ItemRenderer;

/** Stand-in for Minecraft's client singleton: the open screen, the item renderer and the font. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private Screen screen;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /** The stand-in plays single player, where every open screen pauses the game. */
    public boolean isPaused() {
        return screen != null;
    }

    public Screen screen() {
        return screen;
    }

    /** Opens the screen in a 400 x 240 window, or closes the current one with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 400, 240);
    }
}
