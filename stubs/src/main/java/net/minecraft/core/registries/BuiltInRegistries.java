package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's BuiltInRegistries: the item registry only. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.parse("minecraft:air"));

    private BuiltInRegistries() {
    }

    /** Ids both ways; an unregistered value reads as the default id, as in a defaulted registry. */
    public static final class Registry<T> {
        private final ResourceLocation defaultKey;
        private final Map<ResourceLocation, T> byId = new HashMap<>();
        private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

        Registry(ResourceLocation defaultKey) {
            this.defaultKey = defaultKey;
        }

        /**
         * Accepts entries at any time, since nothing freezes it; Minecraft's registries refuse new
         * entries once frozen after bootstrap.
         */
        public synchronized T register(ResourceLocation id, T value) {
            if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id);
            byValue.put(value, id);
            return value;
        }

        public synchronized ResourceLocation getKey(T value) {
            return byValue.getOrDefault(value, defaultKey);
        }

        public synchronized Optional<T> getOptional(ResourceLocation id) {
            return Optional.ofNullable(byId.get(id));
        }
    }
}
