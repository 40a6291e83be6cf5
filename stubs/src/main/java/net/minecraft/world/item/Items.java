package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Items: the vanilla items the code names, and lookup by id for the host. */
public final class Items {
    public static final Item AIR = byId("minecraft:air");
    public static final Item LANTERN = byId("minecraft:lantern");
    public static final Item SOUL_LANTERN = byId("minecraft:soul_lantern");

    private Items() {
    }

    /** The item of that id, registered on first use. */
    public static synchronized Item byId(String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.getOptional(key).orElseGet(() -> BuiltInRegistries.ITEM.register(key, new Item()));
    }
}
