/*
 * Registers this client-only mod: the constructor binds the client config spec to its file name,
 * supplies a config screen factory built on the parent screen, then calls
 * EpicAccessoriesClient.register().
 */
package dev.fritz.epicaccessories;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * With dist set to CLIENT, the loader constructs this class only on the physical client.
 */
@Mod(value = EpicAccessories.MOD_ID, dist = Dist.CLIENT)
public final class EpicAccessories {
    public static final String MOD_ID = "epic_accessories";

    public EpicAccessories(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, AccessoryVisualConfig.SPEC,
                AccessoryVisualConfig.FILE_NAME);
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new AccessoryVisualConfigScreen(parent));
        EpicAccessoriesClient.register();
    }
}
