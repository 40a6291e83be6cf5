/*
 * Builds the twenty joints from the JOINTS table in row order: each id is its row index, and each
 * parent is found by name among earlier rows, so null or a later name gives none.
 */
package yesman.epicfight.model.armature;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;

/**
 * Stand-in for Epic Fight's biped armature: twenty joints, ids in the standard order. Bind offsets
 * are in blocks, y up from the feet; the vanilla right side lies at +x.
 */
public final class HumanoidArmature extends Armature {
    private static final Object[][] JOINTS = {
            // name, parent, offset from the parent
            {"Root", null, 0.0F, 0.0F, 0.0F},
            {"Thigh_R", "Root", 0.12F, 0.75F, 0.0F},
            {"Leg_R", "Thigh_R", 0.0F, -0.375F, 0.0F},
            {"Knee_R", "Leg_R", 0.0F, 0.0F, 0.0F},
            {"Thigh_L", "Root", -0.12F, 0.75F, 0.0F},
            {"Leg_L", "Thigh_L", 0.0F, -0.375F, 0.0F},
            {"Knee_L", "Leg_L", 0.0F, 0.0F, 0.0F},
            {"Torso", "Root", 0.0F, 0.75F, 0.0F},
            {"Chest", "Torso", 0.0F, 0.375F, 0.0F},
            {"Head", "Chest", 0.0F, 0.375F, 0.0F},
            {"Shoulder_R", "Chest", 0.25F, 0.25F, 0.0F},
            {"Arm_R", "Shoulder_R", 0.0625F, 0.0F, 0.0F},
            {"Hand_R", "Arm_R", 0.0F, -0.375F, 0.0F},
            {"Tool_R", "Hand_R", 0.0F, -0.25F, 0.0F},
            {"Elbow_R", "Arm_R", 0.0F, -0.375F, 0.0F},
            {"Shoulder_L", "Chest", -0.25F, 0.25F, 0.0F},
            {"Arm_L", "Shoulder_L", -0.0625F, 0.0F, 0.0F},
            {"Hand_L", "Arm_L", 0.0F, -0.375F, 0.0F},
            {"Tool_L", "Hand_L", 0.0F, -0.25F, 0.0F},
            {"Elbow_L", "Arm_L", 0.0F, -0.375F, 0.0F}};

    public HumanoidArmature() {
        super(joints());
    }

    private static List<Joint> joints() {
        List<Joint> joints = new ArrayList<>();
        for (Object[] row : JOINTS) {
            Joint parent = joints.stream().filter(joint -> joint.getName().equals(row[1])).findFirst().orElse(null);
            joints.add(new Joint((String) row[0], joints.size(), parent,
                    new Vector3f((Float) row[2], (Float) row[3], (Float) row[4])));
        }
        return joints;
    }
}
