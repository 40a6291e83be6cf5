package yesman.epicfight.world.capabilities.entitypatch;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Stand-in for Epic Fight's LivingEntityPatch: the entity's armature and its animator, which poses
 * it from the entity's state each frame: still, walking (legs and arms swing with the walk
 * animation, knees bend) or crouching (the torso leans forward).
 */
public class LivingEntityPatch<T extends LivingEntity> {
    private final T original;
    private final Armature armature;

    public LivingEntityPatch(T original, Armature armature) {
        this.original = original;
        this.armature = armature;
    }

    public Armature getArmature() {
        return armature;
    }

    public OpenMatrix4f[] getPoseMatrices(float partialTick) {
        Map<String, Quaternionf> rotations = new HashMap<>();
        float swing = original.walkAnimation.speed(partialTick);
        float phase = original.walkAnimation.position(partialTick) * 0.6662F;
        if (swing > 0.0F) {
            float legs = (float) Math.cos(phase) * 1.4F * swing;
            float arms = (float) Math.cos(phase + Math.PI) * swing;
            rotations.put("Thigh_R", new Quaternionf().rotationX(legs));
            rotations.put("Thigh_L", new Quaternionf().rotationX(-legs));
            rotations.put("Leg_R", new Quaternionf().rotationX(Math.abs(legs) * 0.5F));
            rotations.put("Leg_L", new Quaternionf().rotationX(Math.abs(legs) * 0.5F));
            rotations.put("Arm_R", new Quaternionf().rotationX(arms));
            rotations.put("Arm_L", new Quaternionf().rotationX(-arms));
        }
        if (original.isCrouching()) rotations.put("Torso", new Quaternionf().rotationX(-0.5F));
        return armature.pose(rotations);
    }
}
