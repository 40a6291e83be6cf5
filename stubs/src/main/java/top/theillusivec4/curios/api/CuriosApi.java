package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Curios' inventory: the curios each entity wears, in the order they were put on. */
public final class CuriosApi {
    private static final Map<LivingEntity, List<SlotResult>> WORN = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized void equip(SlotContext slot, ItemStack stack) {
        WORN.computeIfAbsent(slot.entity(), ignored -> new ArrayList<>()).add(new SlotResult(slot, stack));
    }

    public static synchronized List<SlotResult> getEquippedCurios(LivingEntity entity) {
        return List.copyOf(WORN.getOrDefault(entity, List.of()));
    }
}
