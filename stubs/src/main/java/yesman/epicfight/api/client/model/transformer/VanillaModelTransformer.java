package yesman.epicfight.api.client.model.transformer;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;

/**
 * Stand-in for Epic Fight's VanillaModelTransformer: bakes vanilla cubes into mesh vertices bound
 * wholly to one joint of the standard humanoid armature (ids in its standard order).
 */
public final class VanillaModelTransformer {
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> HEAD = new SingleJoint(9);
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> CHEST = new SingleJoint(8);
    /**
     * Each part here follows a single joint, whereas Epic Fight's transformer splits arm and leg
     * cubes so their lower halves follow the elbow and knee joints.
     */
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> RIGHT_ARM = new SingleJoint(12);
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> LEFT_ARM = new SingleJoint(17);
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> RIGHT_LEG = new SingleJoint(2);
    public static final HumanoidModelTransformer.PartTransformer<ModelPart.Cube> LEFT_LEG = new SingleJoint(5);

    private VanillaModelTransformer() {
    }

    public record VanillaMeshPartDefinition(String partName) implements MeshPartDefinition {
        public static MeshPartDefinition of(String partName) {
            return new VanillaMeshPartDefinition(partName);
        }
    }

    /**
     * The pose takes cube corners, in pixels, into armature space in pixels; vertices are stored in
     * blocks. Each face becomes two triangles.
     */
    private record SingleJoint(int joint) implements HumanoidModelTransformer.PartTransformer<ModelPart.Cube> {
        @Override
        public void bakeCube(PoseStack poses, MeshPartDefinition part, ModelPart.Cube cube,
                             List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices,
                             HumanoidModelTransformer.PartTransformer.IndexCounter counter) {
            IntList partIndices = indices.computeIfAbsent(part, ignored -> new IntArrayList());
            for (ModelPart.Polygon polygon : cube.polygons) {
                Vector3f normal = poses.last().normal().transform(new Vector3f(polygon.normal()));
                int first = counter.take(4);
                for (ModelPart.Vertex corner : polygon.vertices()) {
                    Vector3f position = poses.last().pose().transformPosition(new Vector3f(corner.pos())).div(16.0F);
                    vertices.add(new SingleGroupVertexBuilder(position, normal, corner.u(), corner.v(), joint));
                }
                partIndices.addAll(IntList.of(first, first + 1, first + 2, first, first + 2, first + 3));
            }
        }
    }
}
