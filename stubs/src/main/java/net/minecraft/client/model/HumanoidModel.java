package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's HumanoidModel: seven parts taken from a root by their usual names. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    private List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /** Copies each part's pose with copyFrom. */
    public void copyPropertiesTo(HumanoidModel<?> model) {
        // Copies only the seven parts' poses and scales, unlike Minecraft, which also copies the
        // arm poses, crouching, and the attack, riding and young state.
        List<ModelPart> targets = model.parts();
        List<ModelPart> sources = parts();
        for (int i = 0; i < sources.size(); i++) targets.get(i).copyFrom(sources.get(i));
    }

    public void setAllVisible(boolean visible) {
        parts().forEach(part -> part.visible = visible);
    }

    @Override
    public void renderToBuffer(PoseStack poses, VertexConsumer output, int light, int overlay, int color) {
        parts().forEach(part -> part.render(poses, output, light, overlay, color));
    }
}
