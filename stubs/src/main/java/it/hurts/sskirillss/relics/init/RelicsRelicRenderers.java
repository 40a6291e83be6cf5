package it.hurts.sskirillss.relics.init;

import it.hurts.sskirillss.relics.client.renderer.items.LeafyMantleRenderer;
import it.hurts.sskirillss.relics.client.renderer.items.base.IRelicRenderer;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Stand-in for Relics' renderer registry: the relics that draw themselves when worn. */
public final class RelicsRelicRenderers {
    private static final Map<Item, IRelicRenderer> RENDERERS =
            Map.of(Items.byId("relics:leafy_mantle"), new LeafyMantleRenderer());

    private RelicsRelicRenderers() {
    }

    public static Optional<IRelicRenderer> getRenderer(Item item) {
        return Optional.ofNullable(RENDERERS.get(item));
    }
}
