package net.minecraft.world.item;

/** Stand-in for Minecraft's ItemStack: one item, no count or components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == Items.AIR;
    }

    /** No item carries an enchantment in this stand-in. */
    public boolean hasFoil() {
        return false;
    }
}
