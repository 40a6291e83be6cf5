package yesman.epicfight.api.client.event.types.registry;

import java.util.Map;

import net.minecraft.world.entity.EntityType;

import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

/** Stand-in for Epic Fight's patched renderer registration events. */
public final class RegisterPatchedRenderersEvent {
    private RegisterPatchedRenderersEvent() {
    }

    /** Lets mods change the patched renderer registered for an entity type. */
    public static final class ModifyEntity {
        private final Map<EntityType<?>, PatchedEntityRenderer> renderers;

        public ModifyEntity(Map<EntityType<?>, PatchedEntityRenderer> renderers) {
            this.renderers = renderers;
        }

        public PatchedEntityRenderer get(EntityType<?> type) {
            return renderers.get(type);
        }
    }
}
