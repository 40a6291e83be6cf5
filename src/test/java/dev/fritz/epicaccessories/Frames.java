/*
 * Static helpers shared by the tests: a client factory, the render types under which drawn
 * vertices are looked up, a joint's skinning matrix, and a vertex-by-vertex movement check. skin
 * and assertMoved work as a pair. A test captures vertices in one pose, renders another frame, and
 * then checks that the second set equals the first moved by the joint matrix that skin reads from
 * that latest frame.
 */
package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Shared by the job tests: what a frame drew and where the joints were. */
final class Frames {
    private Frames() {
    }

    /**
     * The optional mod ids become a Set, so Set.of throws on a repeated or null id.
     */
    static StandInClient client(Path game, String... optionalMods) {
        return new StandInClient(game, Set.of(optionalMods), false);
    }

    static RenderType cutout(String texture) {
        return RenderType.entityCutoutNoCull(ResourceLocation.parse(texture));
    }

    /**
     * Maps an item id to its item texture, e.g. "test:amulet" becomes
     * "test:textures/item/amulet.png" under the translucent item render type.
     */
    static RenderType icon(String item) {
        ResourceLocation id = ResourceLocation.parse(item);
        return RenderType.itemEntityTranslucentCull(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png"));
    }

    /** The joint's posed matrix times its inverse bind matrix, for the frame just rendered. */
    static Matrix4f skin(StandInClient client, String jointName) {
        Joint joint = client.patch.getArmature().searchJointByName(jointName);
        // Takes the pose matrices at partial tick 0.5, picks this joint by its id, and multiplies
        // by the joint's toOrigin matrix after converting both to JOML.
        return OpenMatrix4f.exportToMojangMatrix(client.patch.getPoseMatrices(0.5F)[joint.getId()])
                .mul(OpenMatrix4f.exportToMojangMatrix(joint.getToOrigin()));
    }

    /** Each vertex drawn after is the vertex drawn before, moved by the matrix. */
    static void assertMoved(Matrix4f motion, List<Vector3f> before, List<Vector3f> after) {
        // Vertices are paired by draw order, so both frames must draw the same number.
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            // transformPosition writes its result into the vector it is given, so the vertex is
            // copied first to leave the before list intact.
            Vector3f expected = motion.transformPosition(new Vector3f(before.get(i)));
            assertEquals(0.0F, expected.distance(after.get(i)), 1.0E-4F, "vertex " + i);
        }
    }

    /**
     * Spread of the vertices along axis 0, 1 or 2; an empty list throws from orElseThrow.
     */
    static float extent(List<Vector3f> vertices, int axis) {
        double min = vertices.stream().mapToDouble(vertex -> vertex.get(axis)).min().orElseThrow();
        double max = vertices.stream().mapToDouble(vertex -> vertex.get(axis)).max().orElseThrow();
        return (float) (max - min);
    }
}
