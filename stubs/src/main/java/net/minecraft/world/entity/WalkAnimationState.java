package net.minecraft.world.entity;

/** Stand-in for Minecraft's WalkAnimationState: the limb swing position and its speed. */
public final class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Advances one tick towards the target speed. */
    public void update(float targetSpeed) {
        speedOld = speed;
        speed += (targetSpeed - speed) * 0.4F;
        position += speed;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }
}
