package yesman.epicfight.api.client.model;

/** Stand-in for Epic Fight's MeshPartDefinition: names a part of a mesh. */
public interface MeshPartDefinition {
    String partName();
}
