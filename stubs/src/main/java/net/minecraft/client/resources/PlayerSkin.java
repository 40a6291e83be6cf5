package net.minecraft.client.resources;

/** Stand-in for Minecraft's PlayerSkin: its arm model only. */
public record PlayerSkin(Model model) {
    public enum Model {
        SLIM, WIDE
    }
}
