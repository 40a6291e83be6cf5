package dev.fritz.epicaccessories.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a vanilla {@link ModelPart}'s raw cube list and child map.
 */
@Mixin(ModelPart.class)
public interface ModelPartGeometryAccessor {

    /**
     * The field name is remapped at build, since this mixin keeps the default remap setting.
     */
    @Accessor("cubes")
    List<ModelPart.Cube> epicAccessories$cubes();

    /**
     * Returns the part's children keyed by name.
     */
    @Accessor("children")
    Map<String, ModelPart> epicAccessories$children();
}
