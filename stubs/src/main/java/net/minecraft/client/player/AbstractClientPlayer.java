package net.minecraft.client.player;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's AbstractClientPlayer: a player with a skin. */
public class AbstractClientPlayer extends Player {
    private final PlayerSkin skin;

    public AbstractClientPlayer(Level level, PlayerSkin skin) {
        super(level);
        this.skin = skin;
    }

    /**
     * Fixed here; Minecraft looks it up per call.
     */
    public PlayerSkin getSkin() {
        return skin;
    }
}
