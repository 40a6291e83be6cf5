package net.minecraft.world.entity;

/** Stand-in for Minecraft's EntityType: the player type only. */
public final class EntityType<T extends LivingEntity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>();

    private EntityType() {
    }
}
