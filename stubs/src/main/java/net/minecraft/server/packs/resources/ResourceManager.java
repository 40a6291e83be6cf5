package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's ResourceManager over the client assets. */
public interface ResourceManager {
    /**
     * Every resource under assets/&lt;namespace&gt;/&lt;path&gt;/ whose id passes the filter, keyed by
     * &lt;namespace&gt;:&lt;path&gt;/&lt;rest&gt;.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
