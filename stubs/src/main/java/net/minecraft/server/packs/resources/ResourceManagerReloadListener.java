package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManagerReloadListener: runs once the resources are (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
