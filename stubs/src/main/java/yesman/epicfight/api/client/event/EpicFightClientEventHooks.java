package yesman.epicfight.api.client.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;

/** Stand-in for Epic Fight's client event hooks. */
public final class EpicFightClientEventHooks {
    private EpicFightClientEventHooks() {
    }

    public static final class Registry {
        public static final Hook<RegisterPatchedRenderersEvent.ModifyEntity> MODIFY_PATCHED_ENTITY = new Hook<>();

        private Registry() {
        }
    }

    /** Listeners run from the highest priority to the lowest, in registration order within one. */
    public static final class Hook<E> {
        private final List<Listener<E>> listeners = new ArrayList<>();

        public synchronized void registerEvent(Consumer<E> listener, String modId, int priority) {
            listeners.add(new Listener<>(listener, priority));
            listeners.sort(Comparator.comparingInt((Listener<E> entry) -> entry.priority).reversed());
        }

        public synchronized E post(E event) {
            listeners.forEach(entry -> entry.listener.accept(event));
            return event;
        }

        private record Listener<E>(Consumer<E> listener, int priority) {
        }
    }
}
