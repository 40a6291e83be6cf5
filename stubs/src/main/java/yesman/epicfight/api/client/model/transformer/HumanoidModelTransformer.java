package yesman.epicfight.api.client.model.transformer;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;

import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;

/** Stand-in for Epic Fight's HumanoidModelTransformer: only its part transformers. */
public abstract class HumanoidModelTransformer {
    /** Turns one model element into mesh vertices bound to the armature. */
    public interface PartTransformer<T> {
        void bakeCube(PoseStack poses, MeshPartDefinition part, T cube, List<SingleGroupVertexBuilder> vertices,
                      Map<MeshPartDefinition, IntList> indices, IndexCounter counter);

        /** Numbers the vertices of one bake. */
        final class IndexCounter {
            private int next;

            public int take(int count) {
                int first = next;
                next += count;
                return first;
            }
        }
    }
}
