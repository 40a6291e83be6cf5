package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font: text is recorded, not rasterised, so it holds nothing. */
public final class Font {
}
