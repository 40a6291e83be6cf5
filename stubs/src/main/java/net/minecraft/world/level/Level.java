package net.minecraft.world.level;

/** Stand-in for Minecraft's Level: identity only. */
public class Level {
}
