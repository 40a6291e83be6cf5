package net.minecraft.world.item;

/** Stand-in for Minecraft's Item: identity only; its id lives in BuiltInRegistries.ITEM. */
public class Item {
}
