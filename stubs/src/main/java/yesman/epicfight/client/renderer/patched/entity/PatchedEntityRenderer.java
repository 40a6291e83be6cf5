package yesman.epicfight.client.renderer.patched.entity;

/** Stand-in for Epic Fight's PatchedEntityRenderer: the base of every patched renderer. */
public abstract class PatchedEntityRenderer {
}
