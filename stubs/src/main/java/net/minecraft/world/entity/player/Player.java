package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Player. */
public class Player extends LivingEntity {
    public Player(Level level) {
        super(level);
    }

    /** The stand-in host plays in survival only. */
    public boolean isSpectator() {
        return false;
    }
}
