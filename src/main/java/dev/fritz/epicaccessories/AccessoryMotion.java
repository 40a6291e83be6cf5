/*
 * Keeps one cloth spring simulation for each accessory slot on each living entity, and returns
 * that slot's pose for the current frame. Each call to sample compares the wearer's position, yaw,
 * walk phase and crouch with the per-slot History baseline. It then runs ClothMotion.tick once for
 * each game tick that has passed and moves the baseline forward. A gap, a teleport, a wind change
 * or a level change reseeds the baseline instead. All state sits in the static STATES map, which
 * clear empties.
 */
package dev.fritz.epicaccessories;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Maintains per-entity, per-slot cloth motion states for accessories and samples their pose
 * between simulation ticks.
 */
public final class AccessoryMotion {
    /**
     * Weak keys let an entity's slot states disappear once the entity is garbage-collected; the
     * inner maps are LinkedHashMaps so slots keep insertion order for eviction.
     */
    private static final Map<LivingEntity, Map<String, History>> STATES = new WeakHashMap<>();

    private AccessoryMotion() {
    }

    public static ClothMotion.Pose sample(LivingEntity wearer, String slot, float partialTick) {
        if (wearer == null || wearer.isRemoved()) {
            return new ClothMotion().pose(0.0F);
        }
        // Caps tracking at 128 entities; WeakHashMap has no defined iteration order, so the
        // evicted entity is arbitrary rather than the oldest.
        if (STATES.size() >= 128 && !STATES.containsKey(wearer)) {
            Iterator<LivingEntity> first = STATES.keySet().iterator();
            if (first.hasNext()) {
                first.next();
                first.remove();
            }
        }
        Map<String, History> wearerStates = STATES.computeIfAbsent(wearer, ignored -> new LinkedHashMap<>());
        // Caps each entity at 24 slots, evicting the earliest-inserted slot; re-putting an
        // existing slot does not move it to the end.
        if (wearerStates.size() >= 24 && !wearerStates.containsKey(slot)) {
            Iterator<String> oldest = wearerStates.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        History history = wearerStates.get(slot);
        int currentTick = wearer.tickCount;
        boolean windEnabled = AccessoryVisualConfig.windMotion() && !wearer.isInWater();
        // Reseeds when the tick count goes backwards, more than 3 ticks were skipped, wind was
        // toggled, or the level differs; a collected level reads as null and so never matches.
        if (history == null || currentTick < history.tick || currentTick - history.tick > 3
                || history.wind != windEnabled || history.level.get() != wearer.level()) {
            // Seed a fresh baseline from the current posture.
            history = new History(wearer, windEnabled);
            wearerStates.put(slot, history);
        }
        // While paused, the simulation is not advanced and the last render inputs are kept.
        boolean paused = Minecraft.getInstance().isPaused();
        if (!paused && currentTick > history.tick) {
            double deltaX = wearer.getX() - history.x;
            double deltaY = wearer.getY() - history.y;
            double deltaZ = wearer.getZ() - history.z;
            // The squared distance limit of 16.0 means a move of more than 4 blocks in one update.
            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 16.0) {
                // Large position jumps restart the spring rather than becoming cloth movement.
                history = new History(wearer, windEnabled);
                wearerStates.put(slot, history);
            } else {
            // Deltas are divided by elapsed to give per-tick rates; for example, 0.6 blocks
            // forward over 2 ticks feeds 0.3 into each tick.
            int elapsed = currentTick - history.tick;
            float bodyYaw = wearer.yBodyRot * 0.017453292F;
            // Projects world X/Z motion onto the body's facing, so forward and sideways are
            // relative to the wearer.
            float localForward = (float) ((-deltaX * Math.sin(bodyYaw) + deltaZ * Math.cos(bodyYaw)) / elapsed);
            float localSide = (float) ((deltaX * Math.cos(bodyYaw) + deltaZ * Math.sin(bodyYaw)) / elapsed);
            float yawVelocity = wrapDegrees(wearer.yBodyRot - history.bodyYaw) / elapsed;
            // Gait phase in radians derived from the walk animation position.
            float walkPosition = ClothMotion.wrapRadians(wearer.walkAnimation.position(1.0F) * 0.6662F);
            float stepVelocity = ClothMotion.wrapRadians(walkPosition - history.gaitPhase) / elapsed;
            float crouch = crouchAngle(wearer);
            // Catch-up ticks reuse the same averaged velocities but step the gait phase forward
            // linearly; the seed mixes the tick with the entity id so wearers do not sway in sync.
            for (int step = 0; step < elapsed; step++) {
                history.motion.tick(localForward, localSide, (float) -deltaY / elapsed, yawVelocity,
                        history.tick + step + wearer.getId() * 7, windEnabled,
                        history.gaitPhase + stepVelocity * (step + 1),
                        wearer.isCrouching() ? 1.0F : 0.0F, crouch);
            }
            // Advance the baseline over every elapsed tick at once.
            history.tick = currentTick;
            history.x = wearer.getX();
            history.y = wearer.getY();
            history.z = wearer.getZ();
            history.bodyYaw = wearer.yBodyRot;
            history.gaitPhase = walkPosition;
            }
        }
        // Keeping the last partial tick and crouch while paused freezes the rendered pose instead
        // of letting it jitter.
        if (!paused) {
            history.partialTick = partialTick;
            history.renderCrouchAngle = crouchAngle(wearer);
        }
        return history.motion.pose(history.partialTick, history.renderCrouchAngle);
    }

    /** Drops all tracked states. */
    public static void clear() {
        STATES.clear();
    }

    /**
     * A finite angle from the render context takes priority; otherwise the resting angle applies
     * only while crouching.
     */
    private static float crouchAngle(LivingEntity wearer) {
        float renderCrouch = AccessoryRenderContext.clothCrouchAngle();
        return Float.isFinite(renderCrouch) ? renderCrouch : wearer.isCrouching() ? ClothMotion.RESTING_CROUCH_ANGLE : 0.0F;
    }

    /**
     * Maps a yaw difference into [-180, 180), so 350 becomes -10 and -190 becomes 170, which stops
     * a wrap past 360 from registering as a fast spin.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            return wrapped - 360.0F;
        }
        if (wrapped < -180.0F) {
            return wrapped + 360.0F;
        }
        return wrapped;
    }

    /**
     * The per-slot baseline: the last simulated tick's position, yaw and gait phase, plus the
     * inputs last used for rendering.
     */
    private static final class History {
        final ClothMotion motion = new ClothMotion();
        final boolean wind;
        /**
         * Weakly held so that cached states do not keep an unloaded level alive.
         */
        final WeakReference<Object> level;
        int tick;
        float partialTick;
        float renderCrouchAngle;
        float bodyYaw;
        float gaitPhase;
        double x;
        double y;
        double z;

        History(LivingEntity wearer, boolean wind) {
            this.tick = wearer.tickCount;
            this.x = wearer.getX();
            this.y = wearer.getY();
            this.z = wearer.getZ();
            this.bodyYaw = wearer.yBodyRot;
            this.gaitPhase = ClothMotion.wrapRadians(wearer.walkAnimation.position(1.0F) * 0.6662F);
            this.renderCrouchAngle = crouchAngle(wearer);
            this.motion.seedCrouch(wearer.isCrouching() ? 1.0F : 0.0F, this.renderCrouchAngle);
            this.wind = wind;
            this.level = new WeakReference<>(wearer.level());
        }
    }
}
