package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Curios' SlotResult: a worn stack and its slot. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
