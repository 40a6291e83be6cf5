package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's GuiGraphics: records the strings drawn, with their position. */
public final class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawn.add(x + "," + y + " " + text.getString());
    }

    public List<String> drawn() {
        return drawn;
    }
}
