package yesman.epicfight.api.model;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Stand-in for Epic Fight's Armature: joints by id and by name, and posing. */
public class Armature {
    private final List<Joint> joints;

    public Armature(List<Joint> joints) {
        this.joints = List.copyOf(joints);
    }

    public boolean hasJoint(String name) {
        return searchJointByName(name) != null;
    }

    public Joint searchJointByName(String name) {
        return joints.stream().filter(joint -> joint.getName().equals(name)).findFirst().orElse(null);
    }

    public Joint searchJointById(int id) {
        return joints.get(id);
    }

    /**
     * The posed armature-space matrix of every joint, by id: the parent's posed matrix, the bind
     * offset, then the joint's local rotation. With no rotations this is the bind pose.
     */
    public OpenMatrix4f[] pose(Map<String, Quaternionf> rotations) {
        Matrix4f[] posed = new Matrix4f[joints.size()];
        Function<Joint, Matrix4f> matrixOf = new Function<>() {
            @Override
            public Matrix4f apply(Joint joint) {
                if (posed[joint.getId()] == null) {
                    Matrix4f parent = joint.getParent() == null ? new Matrix4f() : apply(joint.getParent());
                    posed[joint.getId()] = new Matrix4f(parent).translate(joint.getOffset())
                            .rotate(rotations.getOrDefault(joint.getName(), new Quaternionf()));
                }
                return posed[joint.getId()];
            }
        };
        OpenMatrix4f[] result = new OpenMatrix4f[joints.size()];
        for (Joint joint : joints) result[joint.getId()] = new OpenMatrix4f(matrixOf.apply(joint));
        return result;
    }
}
