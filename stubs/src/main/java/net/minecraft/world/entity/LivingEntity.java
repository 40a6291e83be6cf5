package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity: position, body yaw, walk animation and armour slots. */
public class LivingEntity {
    private static final AtomicInteger IDS = new AtomicInteger();

    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int tickCount;
    public float yBodyRot;
    private final int id = IDS.incrementAndGet();
    private final Level level;
    private final Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
    private double x;
    private double y;
    private double z;
    private boolean crouching;
    private boolean removed;

    public LivingEntity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Stores the coordinates only; Minecraft's setPos also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isCrouching() {
        return crouching;
    }

    /**
     * A plain flag; Minecraft's isCrouching reads the entity's pose.
     */
    public void setCrouching(boolean crouching) {
        this.crouching = crouching;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only sets the flag; Minecraft also records a removal reason.
     */
    public void discard() {
        removed = true;
    }

    /** Nothing in the stand-in world is water. */
    public boolean isInWater() {
        return false;
    }

    /** No effect makes an entity invisible in the stand-in world. */
    public boolean isInvisible() {
        return false;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return armor.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        armor.put(slot, stack);
    }
}
