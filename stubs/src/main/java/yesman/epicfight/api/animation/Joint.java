package yesman.epicfight.api.animation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Stand-in for Epic Fight's Joint: a named bone with an id, a parent and its offset from the parent
 * in the bind pose (armature space, blocks, y up).
 */
public final class Joint {
    private final String name;
    private final int id;
    private final Joint parent;
    private final Vector3f offset;
    private final Matrix4f bind;

    public Joint(String name, int id, Joint parent, Vector3f offset) {
        this.name = name;
        this.id = id;
        this.parent = parent;
        this.offset = offset;
        this.bind = (parent == null ? new Matrix4f() : new Matrix4f(parent.bind)).translate(offset);
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public Joint getParent() {
        return parent;
    }

    public Vector3f getOffset() {
        return new Vector3f(offset);
    }

    /** The inverse of the joint's bind transform: takes armature space into the joint's frame. */
    public OpenMatrix4f getToOrigin() {
        return new OpenMatrix4f(new Matrix4f(bind).invert());
    }
}
