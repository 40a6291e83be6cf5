package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Curios' SlotContext: which slot of which wearer holds a curio. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
