/*
 * Simulates a hanging cloth as a chain of twelve spring-damped segments, plus scalar springs for
 * walking motion, body-turn lag and crouch, and turns that state into a deformation of model-space
 * points. Each tick saves the previous values, then advances every spring by two fixed substeps.
 * pose blends the previous and current state by a partial tick and builds a Pose whose fields are
 * fixed once built. The Pose integrates segment angles into chain offsets and, when crouching, a
 * sampled hip curve. Its deform maps a point to a displaced position and a 3x3 Jacobian, applying
 * the walking deformation first and the crouch bend second.
 */
package dev.fritz.epicaccessories;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class ClothMotion {
    /**
     * Number of chain segments; Pose keeps SEGMENTS + 1 node offsets, one at each segment
     * boundary.
     */
    public static final int SEGMENTS = 12;
    /**
     * Default crouch bend angle in radians, used by the overloads that take no angle; it lies
     * inside the [-1.15, 0] range every crouch angle is clamped to.
     */
    public static final float RESTING_CROUCH_ANGLE = -0.481064f;
    private static final float TAU = 6.2831855f;

    /**
     * Current per-segment angles in radians: bend tips a segment toward +z and sideways tips it
     * along x; Pose turns them into directions with sin and cos.
     */
    private final float[] bend = new float[SEGMENTS];
    private final float[] sideways = new float[SEGMENTS];
    private final float[] bendVelocity = new float[SEGMENTS];
    private final float[] sideVelocity = new float[SEGMENTS];
    /**
     * Snapshots of bend and sideways taken at the start of each tick, so pose can interpolate
     * between the last two simulated states.
     */
    private final float[] oldBend = new float[SEGMENTS];
    private final float[] oldSide = new float[SEGMENTS];
    /**
     * Scalar spring values, their velocities and previous values; gait and travelPhase are phases
     * kept in [-pi, pi) by wrapRadians.
     */
    private float movement, oldMovement, movementVelocity, turnLag, oldTurnLag, turnVelocity, gait, oldGait, travelPhase;
    private float windPhase, oldWindPhase, windAmount, oldWindAmount;
    private float crouch, oldCrouch, crouchVelocity;
    private float crouchAngle, oldCrouchAngle;

    public void seedCrouch(float target) {
        seedCrouch(target, RESTING_CROUCH_ANGLE);
    }

    /**
     * Sets crouch and its angle with zero velocity and with the old values equal to the current
     * ones, so the next pose shows that crouch at once instead of springing toward it from zero.
     */
    public void seedCrouch(float target, float angle) {
        crouch = oldCrouch = clamp(target, 0.0f, 1.0f);
        crouchAngle = oldCrouchAngle = clamp(angle, -1.15f, 0.0f);
        crouchVelocity = 0.0f;
    }

    public void tick(float horizontalSpeed, float lateralSpeed, float verticalSpeed, float bodyTurnSpeed, float age, boolean highWind) {
        // Advances an internal leg phase by planar speed, capped at 0.60, times 2.6648 per tick;
        // for example speed 0.3 adds 0.799 rad, and the sum is wrapped before it is used as the
        // gait.
        travelPhase = wrapRadians(travelPhase + clamp((float) Math.hypot(horizontalSpeed, lateralSpeed), 0.0f, 0.60f) * 2.6648f);
        tick(horizontalSpeed, lateralSpeed, verticalSpeed, bodyTurnSpeed, age, highWind, travelPhase);
    }

    public void tick(float horizontalSpeed, float lateralSpeed, float verticalSpeed, float bodyTurnSpeed, float age, boolean highWind, float legPhase) {
        tick(horizontalSpeed, lateralSpeed, verticalSpeed, bodyTurnSpeed, age, highWind, legPhase, 0.0f);
    }

    public void tick(float horizontalSpeed, float lateralSpeed, float verticalSpeed, float bodyTurnSpeed, float age, boolean highWind, float legPhase, float crouchAmount) {
        tick(horizontalSpeed, lateralSpeed, verticalSpeed, bodyTurnSpeed, age, highWind, legPhase, crouchAmount, RESTING_CROUCH_ANGLE);
    }

    public void tick(float horizontalSpeed, float lateralSpeed, float verticalSpeed, float bodyTurnSpeed, float age, boolean highWind, float legPhase, float crouchAmount, float crouchAngle) {
        // A non-finite age would turn every wind sine below into NaN, so it falls back to 0.
        if (!Float.isFinite(age)) age = 0.0f;
        // All previous values are saved before anything changes, so old and current always lie
        // exactly one tick apart for pose to interpolate.
        oldMovement = movement;
        oldTurnLag = turnLag;
        oldGait = gait;
        oldCrouch = crouch;
        oldCrouchAngle = this.crouchAngle;
        // The parameter shadows the field here: this.crouchAngle is the stored state and the bare
        // name is the new target angle.
        this.crouchAngle = clamp(crouchAngle, -1.15f, 0.0f);
        oldWindPhase = windPhase;
        oldWindAmount = windAmount;
        gait = wrapRadians(legPhase);
        // Wind phase is recomputed from age on every tick rather than accumulated.
        windPhase = wrapRadians(age * 0.10f);
        windAmount = highWind ? 1.0f : 0.0f;

        // Each speed component is capped at 0.60 before the planar magnitude is taken, so a
        // diagonal can still reach about 0.85.
        final float horizontal = (float) Math.hypot(
                clamp(horizontalSpeed, -0.60f, 0.60f),
                clamp(lateralSpeed, -0.60f, 0.60f));
        // Motion saturates at planar speed 0.12: speed 0.06 gives a target of 0.5, and any speed
        // at or above 0.12 gives 1.
        final float targetMotion = clamp(horizontal / 0.12f, 0.0f, 1.0f);
        // Turn lag opposes the body's turn: a turn speed of 5 gives -0.2, and the target is held
        // within ±0.30.
        final float targetTurn = clamp(-bodyTurnSpeed * 0.04f, -0.30f, 0.30f);
        final float targetCrouch = clamp(crouchAmount, 0.0f, 1.0f);
        // Snapshot the segment angles before the substeps modify them.
        System.arraycopy(bend, 0, oldBend, 0, SEGMENTS);
        System.arraycopy(sideways, 0, oldSide, 0, SEGMENTS);
        // Forward speed bends the cloth most, sideways speed less, and only upward vertical speed
        // adds; forward 0.2 alone gives 0.17, and the sum is capped at 0.46.
        final float baseBend = clamp(Math.abs(horizontalSpeed) * 0.85f
                + Math.abs(lateralSpeed) * 0.30f + Math.max(0.0f, verticalSpeed) * 0.20f, 0.0f, 0.46f);
        // Sideways lean opposes lateral speed and body turn; lateral 0.2 alone gives -0.07, capped
        // at ±0.16.
        final float baseSide = clamp(-lateralSpeed * 0.35f - bodyTurnSpeed * 0.0018f, -0.16f, 0.16f);

        // Two damped-spring substeps per tick.
        for (int substep = 0; substep < 2; substep++) {
            // Semi-implicit Euler with dt 0.025: velocity is updated from spring force and damping
            // first, and the new velocity then moves the value.
            final float crouchAcceleration = (targetCrouch - crouch) * 160.0f - crouchVelocity * 22.0f;
            crouchVelocity += crouchAcceleration * 0.025f;
            final float nextCrouch = crouch + crouchVelocity * 0.025f;
            crouch = clamp(nextCrouch, 0.0f, 1.0f);
            // When the clamp changes the value, velocity is zeroed so the next substep starts at
            // rest on the limit.
            if (crouch != nextCrouch) crouchVelocity = 0.0f;
            final float motionAcceleration = (targetMotion - movement) * 100.0f - movementVelocity * 14.0f;
            movementVelocity += motionAcceleration * 0.025f;
            final float nextMotion = movement + movementVelocity * 0.025f;
            movement = clamp(nextMotion, 0.0f, 1.0f);
            if (movement != nextMotion) movementVelocity = 0.0f;

            // Turn lag uses a softer spring (80, damping 12) than motion (100, 14) or crouch (160,
            // 22), so it settles more slowly.
            final float turnAcceleration = (targetTurn - turnLag) * 80.0f - turnVelocity * 12.0f;
            turnVelocity += turnAcceleration * 0.025f;
            final float nextTurn = turnLag + turnVelocity * 0.025f;
            turnLag = clamp(nextTurn, -0.30f, 0.30f);
            if (turnLag != nextTurn) turnVelocity = 0.0f;

            for (int segment = 0; segment < SEGMENTS; segment++) {
                // Flutter phase trails by 0.38 rad per segment, so wind ripples travel down the
                // chain.
                final float flutter = age * 0.10f - segment * 0.38f;
                // High wind adds between 0.004 and 0.040 rad of extra bend; it never removes bend.
                final float localWind = highWind ? 0.022f + 0.018f * (float) Math.sin(flutter) : 0.0f;
                float targetBend = baseBend + localWind;
                float targetSide = baseSide + (highWind ? 0.014f * (float) Math.sin(flutter * 0.7f) : 0.0f);
                // Each segment partly follows the one above it.
                if (segment > 0) {
                    // Segment - 1 has already been updated in this substep, because the loop runs
                    // from the top down, so a change at the top reaches lower segments within the
                    // same substep.
                    targetBend = targetBend * 0.65f + bend[segment - 1] * 0.35f;
                    targetSide = targetSide * 0.65f + sideways[segment - 1] * 0.35f;
                }
                // Stiffness falls from 70 at the top segment to 48 at the last, so lower segments
                // respond more loosely.
                final float stiffness = 70.0f - segment * 2.0f;
                bendVelocity[segment] += ((targetBend - bend[segment]) * stiffness - bendVelocity[segment] * 11.0f) * 0.025f;
                sideVelocity[segment] += ((targetSide - sideways[segment]) * stiffness - sideVelocity[segment] * 11.0f) * 0.025f;
                // Bend is limited to [0, 0.58] rad, so no segment tips toward negative z.
                bend[segment] = clamp(bend[segment] + bendVelocity[segment] * 0.025f, 0.0f, 0.58f);
                sideways[segment] = clamp(sideways[segment] + sideVelocity[segment] * 0.025f, -0.20f, 0.20f);
            }
        }
    }

    /**
     * NaN marks the absence of an animated angle, which selects the interpolated simulated crouch
     * angle.
     */
    public Pose pose(float partialTick) {
        return pose(partialTick, Float.NaN);
    }

    public Pose pose(float partialTick, float animatedCrouchAngle) {
        // Clamping keeps the blend between the two ticks; a NaN partial tick becomes 0 and yields
        // the previous state.
        final float alpha = clamp(partialTick, 0.0f, 1.0f);
        // Fresh arrays on each call; the Pose constructor reads them only while it builds its
        // chain.
        final float[] interpolatedBend = new float[SEGMENTS];
        final float[] interpolatedSideways = new float[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            interpolatedBend[i] = oldBend[i] + (bend[i] - oldBend[i]) * alpha;
            interpolatedSideways[i] = oldSide[i] + (sideways[i] - oldSide[i]) * alpha;
        }
        // Phases are interpolated along the wrapped difference so they take the short way round:
        // old 3.0 and new -3.0 differ by 0.283 after wrapping, so alpha 0.5 gives about 3.14
        // rather than 0.
        return new Pose(interpolatedBend,
                interpolatedSideways,
                oldMovement + (movement - oldMovement) * alpha,
                oldTurnLag + (turnLag - oldTurnLag) * alpha,
                oldGait + wrapRadians(gait - oldGait) * alpha,
                oldWindPhase + wrapRadians(windPhase - oldWindPhase) * alpha,
                oldWindAmount + (windAmount - oldWindAmount) * alpha,
                oldCrouch + (crouch - oldCrouch) * alpha,
                Float.isFinite(animatedCrouchAngle)
                        ? clamp(animatedCrouchAngle, -1.15f, 0.0f)
                        : oldCrouchAngle + (crouchAngle - oldCrouchAngle) * alpha);
    }

    /**
     * Maps any finite angle into [-pi, pi): Java's % keeps the dividend's sign, leaving a value in
     * (-TAU, TAU), and one shift by TAU completes it; 4.0 becomes -2.283. Non-finite input returns
     * 0.
     */
    static float wrapRadians(float value) {
        if (!Float.isFinite(value)) return 0.0f;
        value %= TAU;
        if (value >= Math.PI) value -= TAU;
        else if (value < -Math.PI) value += TAU;
        return value;
    }
    /**
     * NaN or infinite input returns 0 rather than a bound, even when 0 lies outside [min, max].
     */
    static float clamp(float value, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : 0.0f;
    }

    /**
     * Built only by pose; the chain arrays and hip samples are computed once in the constructor,
     * and every deform call only reads them.
     */
    public static final class Pose {
        /**
         * The chain hangs from body height 6/16; the walking deformation never moves points at or
         * above it.
         */
        private static final float ANCHOR_Y = 6.0f / 16.0f;
        /**
         * Each of the 12 segments spans 1/8, so the chain covers 1.5 units below the anchor.
         */
        private static final float LENGTH = 1.0f / 8.0f;
        /**
         * The crouch bend starts at height 8/16 and curves over 10/16; beyond that, points follow
         * the curve's end tangent in a straight line.
         */
        private static final float HIP_START = 8.0f / 16.0f;
        private static final float HIP_SPAN = 10.0f / 16.0f;
        /**
         * Z of the plane that bends without offset; other points keep their distance from this
         * plane as they are rotated around the curve.
         */
        private static final float HIP_DEPTH = 0.10f;
        private static final int HIP_SAMPLES = 24;
        /**
         * Nodes on [-1, 1] with their matching weights, rescaled onto each hip sample interval
         * during integration.
         */
        private static final double[] GAUSS_NODES = {
                -0.8611363115940526, -0.3399810435848563,
                0.3399810435848563, 0.8611363115940526
        };
        private static final double[] GAUSS_WEIGHTS = {
                0.3478548451374538, 0.6521451548625461,
                0.6521451548625461, 0.3478548451374538
        };
        /**
         * Chain node offsets from the straight rest line; node 0 is the anchor and stays zero.
         */
        private final float[] x = new float[SEGMENTS + 1];
        private final float[] y = new float[SEGMENTS + 1];
        private final float[] z = new float[SEGMENTS + 1];
        /**
         * Per-segment direction minus the straight direction along +y, so an unbent segment adds
         * nothing to any offset.
         */
        private final float[] dx = new float[SEGMENTS];
        private final float[] dy = new float[SEGMENTS];
        private final float[] dz = new float[SEGMENTS];
        private final float swayX, swayZ;
        private final float movement, turnLag, gait, windPhase, wind;
        private final float crouch, crouchAngle;
        /**
         * Sampled hip curve positions and unit tangents, or all null when there is no crouch bend;
         * bendCrouch checks hipY for null.
         */
        private final float[] hipY, hipZ, hipDY, hipDZ;

        private Pose(float[] bend, float[] sideways, float movement, float turnLag, float gait,
                     float windPhase, float wind, float crouch, float crouchAngle) {
            this.movement = movement;
            this.turnLag = turnLag;
            this.gait = gait;
            this.windPhase = windPhase;
            this.wind = wind;
            this.crouch = crouch;
            this.crouchAngle = crouchAngle;
            for (int ring = 0; ring < SEGMENTS; ring++) {
                dx[ring] = (float) (Math.sin(sideways[ring]));
                // Example: bend 0.3 with no sideways angle gives dz 0.296 and dy -0.045, so that
                // segment's end sits 0.037 further along z and 0.006 short along y.
                dy[ring] = (float) (Math.cos(bend[ring]) * Math.cos(sideways[ring])) - 1.0f;
                dz[ring] = (float) (Math.sin(bend[ring]) * Math.cos(sideways[ring]));
                x[ring + 1] = x[ring] + dx[ring] * LENGTH;
                y[ring + 1] = y[ring] + dy[ring] * LENGTH;
                z[ring + 1] = z[ring] + dz[ring] * LENGTH;
            }
            // Both sway values read segment 3's angles: swayX from its bend scaled by 0.55, swayZ
            // from its sideways angle.
            swayX = bend[3] * 0.55f;
            swayZ = sideways[3];
            // A hip curve is built only when crouch times angle is nonzero; otherwise the crouch
            // bend has nothing to do.
            if (crouch > 0.0f && crouchAngle < 0.0f) {
                hipY = new float[HIP_SAMPLES + 1];
                hipZ = new float[HIP_SAMPLES + 1];
                hipDY = new float[HIP_SAMPLES + 1];
                hipDZ = new float[HIP_SAMPLES + 1];
                double curveY = 0.0;
                double curveZ = 0.0;
                final double sampleStep = (double) HIP_SPAN / HIP_SAMPLES;
                // Total bend at the end of the span; crouch 1 with the resting angle gives -0.481
                // rad.
                final float maximumBend = crouch * crouchAngle;
                // Integrate the bent hip curve with 4-point Gauss-Legendre quadrature per sample.
                for (int sample = 0; sample <= HIP_SAMPLES; sample++) {
                    final double sampleHeight = (double) sample / HIP_SAMPLES;
                    // The tangent angle follows smoothstep along the span, starting flat and
                    // reaching maximumBend; at the midpoint it is half of that, -0.2405 rad for
                    // -0.481.
                    final double sampleAngle = maximumBend * sampleHeight * sampleHeight
                            * (3.0 - 2.0 * sampleHeight);
                    // Each sample stores the position reached before its own interval is added, so
                    // sample 0 is the origin and the last sample holds the full integral.
                    hipY[sample] = (float) curveY;
                    hipZ[sample] = (float) curveZ;
                    hipDY[sample] = (float) Math.cos(sampleAngle);
                    hipDZ[sample] = (float) Math.sin(sampleAngle);
                    // The last sample ends the span and has no interval after it to integrate.
                    if (sample == HIP_SAMPLES) break;
                    for (int node = 0; node < GAUSS_NODES.length; node++) {
                        // Maps the node from [-1, 1] onto [sample, sample + 1] / HIP_SAMPLES; the
                        // sampleStep * 0.5 factor below is that interval's half-width.
                        final double stationHeight = (sample + (GAUSS_NODES[node] + 1.0) * 0.5) / HIP_SAMPLES;
                        final double stationAngle = maximumBend * stationHeight * stationHeight
                                * (3.0 - 2.0 * stationHeight);
                        curveY += sampleStep * 0.5 * GAUSS_WEIGHTS[node] * Math.cos(stationAngle);
                        curveZ += sampleStep * 0.5 * GAUSS_WEIGHTS[node] * Math.sin(stationAngle);
                    }
                }
            } else {
                hipY = hipZ = hipDY = hipDZ = null;
            }
        }

        public float swayX() { return swayX; }
        public float swayZ() { return swayZ; }
        public float crouchAmount() { return crouch; }
        /**
         * Effective bend in radians, the same product used to build the hip curve.
         */
        public float crouchBendAngle() { return crouch * crouchAngle; }

        /**
         * Piecewise-linear chain offset at a body height; past the chain's end it continues
         * straight along the last segment, and at or above the anchor it returns node 0.
         */
        public float offsetX(float bodyY) { return offset(x, dx, bodyY); }
        public float offsetY(float bodyY) { return offset(y, dy, bodyY); }
        public float offsetZ(float bodyY) { return offset(z, dz, bodyY); }
        /**
         * Direction of the segment at that height; heights at or above the anchor return 0.
         */
        public float derivativeX(float bodyY) { return derivative(dx, bodyY); }
        public float derivativeY(float bodyY) { return derivative(dy, bodyY); }
        public float derivativeZ(float bodyY) { return derivative(dz, bodyY); }

        /**
         * Order matters: bendCrouch reads the position and matrix that deformMotion leaves, so the
         * crouch bends the already-moved cloth.
         */
        public void deform(float modelX, float modelY, float modelZ, Vector3f outPosition, Matrix3f outLinear) {
            deformMotion(modelX, modelY, modelZ, outPosition, outLinear);
            bendCrouch(outPosition, outLinear);
        }

        public void deformMotion(float modelX, float modelY, float modelZ, Vector3f outPosition,
                                 Matrix3f outLinear) {
            // Inputs are clamped to ±8 before anything else, and NaN coordinates become 0 through
            // clamp.
            final float restingX = clamp(modelX, -8.0f, 8.0f);
            final float restingY = clamp(modelY, -8.0f, 8.0f);
            final float restingZ = clamp(modelZ, -8.0f, 8.0f);
            outPosition.set(restingX, restingY, restingZ);
            // A null matrix skips every Jacobian write; the position result is unchanged.
            if (outLinear != null) outLinear.identity();
            if (restingY <= ANCHOR_Y) {
                return;
            }

            // progress runs from 0 to 1 over 18/16 below the anchor and reaches 1 at height 24/16;
            // progressY is its slope, which is zero past that point because progress is clamped
            // there.
            final float progress = clamp((restingY - ANCHOR_Y) / 1.125f, 0.0f, 1.0f);
            final float progressY = restingY < 24.0f / 16.0f ? 16.0f / 18.0f : 0.0f;
            // Names ending in Y or X are partial derivatives of the value they extend with respect
            // to model y or x, carried along for the Jacobian; at height 0.9375, progress is 0.5,
            // smooth 0.5, smoothY 1.333 and octave 0.25.
            final float smooth = progress * progress * (3.0f - 2.0f * progress);
            final float smoothY = 6.0f * progress * (1.0f - progress) * progressY;
            final float octave = smooth * smooth;
            final float octaveY = 2.0f * smooth * smoothY;
            // The walking phase lags by up to 1.60 rad toward the bottom, so a swing travels down
            // the cloth.
            final float leadPhase = gait - 1.60f * smooth;
            final float leadPhaseY = -1.60f * smoothY;
            final float leadSin = (float) Math.sin(leadPhase);
            final float leadCos = (float) Math.cos(leadPhase);
            final float widthSin = (float) Math.sin(restingX * 4.80f);
            final float widthSinX = 4.80f * (float) Math.cos(restingX * 4.80f);
            final float rippleAngle = restingX * 12.566371f + leadPhase;
            final float rippleCos = (float) Math.cos(rippleAngle);
            final float rippleX = 12.566371f * rippleCos;
            final float windAngle = restingX * 8.0f + windPhase - smooth;
            final float windCos = (float) Math.cos(windAngle);
            final float windX = 8.0f * windCos;
            final float windY = -smoothY * windCos;
            final float foldZ = movement * (0.035f + 0.025f * (float) Math.sin(rippleAngle))
                    + wind * 0.005f * (1.0f + (float) Math.sin(windAngle));
            final float foldZX = movement * 0.025f * rippleX + wind * 0.005f * windX;
            final float foldZY = movement * 0.025f * rippleCos * leadPhaseY + wind * 0.005f * windY;
            final float drop = movement * 0.025f * (1.0f + leadSin * widthSin);
            final float dropX = movement * 0.025f * leadSin * widthSinX;
            final float dropY = movement * 0.025f * leadCos * leadPhaseY * widthSin;
            final float twist = movement * 0.030f * leadSin + wind * 0.006f * (float) Math.sin(windPhase);
            final float twistY = movement * 0.030f * leadCos * leadPhaseY;
            // The simulated chain shape is sampled through the Hermite smooth and scaled: 0.45 for
            // x, 0.50 for y and z.
            final float bendX = smooth(x, dx, restingY, false) * 0.45f;
            final float bendXY = smooth(x, dx, restingY, true) * 0.45f;
            final float bendY = smooth(y, dy, restingY, false) * 0.50f;
            final float bendYY = smooth(y, dy, restingY, true) * 0.50f;
            final float bendZ = smooth(z, dz, restingY, false) * 0.50f;
            final float bendZY = smooth(z, dz, restingY, true) * 0.50f;
            // tanh splits by the sign of z: positive-z points move with offsetZ, negative-z points
            // move against it, and points near z = 0 barely move; z = 0.25 gives 0.964.
            final float taper = (float) Math.tanh(restingZ * 8.0f);
            final float taperX = 8.0f * (1.0f - taper * taper);
            // A smoothed |turnLag * x| with no kink at x = 0; subtracting 0.01, its value at x =
            // 0, makes turningOutward zero there.
            final float turningRadial = (float) Math.sqrt((turnLag * restingX) * (turnLag * restingX) + 1.0e-4f);
            final float turningOutward = turningRadial - 0.01f;
            final float turningOutwardX = turnLag * (turnLag * restingX) / turningRadial;
            final float turningFront = turnLag * (0.12f + restingZ);

            final float offsetZ = bendZ + octave * (foldZ + turningOutward);
            final float displacedX = restingX + bendX + octave * (twist + turningFront);
            // At full crouch only 15% of the vertical bend and drop remain; the crouch == 0 branch
            // computes the same formula with a mix of 1.
            final float crouchMix = 1.0f - 0.85f * crouch;
            final float displacedY = crouch == 0.0f
                    ? restingY + bendY - octave * drop
                    : restingY + (bendY - octave * drop) * crouchMix;
            final float displacedZ = restingZ + taper * offsetZ;
            // Each Jacobian entry differentiates the matching displaced coordinate by the product
            // rule; for example, octave * twist contributes octaveY * twist + octave * twistY.
            final float derivativeXY = bendXY + octaveY * (twist + turningFront) + octave * twistY;
            final float derivativeXZ = octave * turnLag;
            final float derivativeYX = -octave * dropX * crouchMix;
            final float derivativeYY = crouch == 0.0f
                    ? 1.0f + bendYY - octaveY * drop - octave * dropY
                    : 1.0f + (bendYY - octaveY * drop - octave * dropY) * crouchMix;
            final float derivativeZX = taper * octave * (foldZX + turningOutwardX);
            final float derivativeZY = taper * (bendZY + octaveY * (foldZ + turningOutward) + octave * foldZY);
            final float derivativeZZ = 1.0f + taperX * offsetZ;

            outPosition.set(displacedX, displacedY, displacedZ);
            if (outLinear != null) {
                // Column-major: each column holds the derivatives with respect to one input axis.
                outLinear.set(
                        1.0f, derivativeYX, derivativeZX,
                        derivativeXY, derivativeYY, derivativeZY,
                        derivativeXZ, 0.0f, derivativeZZ);
            }
        }

        /**
         * Expects a point already moved by deformMotion and a matrix that is either null or holds
         * its Jacobian; it rewrites y and z by rolling the point along the sampled hip curve and
         * leaves x alone.
         */
        public void bendCrouch(Vector3f outPosition, Matrix3f inOutLinear) {
            if (hipY == null || outPosition.y <= HIP_START) return;
            final float distance = outPosition.y - HIP_START;
            // station is the fraction of the span reached; smooth repeats the hip curve's angle
            // profile, and smoothY is its slope per unit distance, zero past the span.
            final float station = clamp(distance / HIP_SPAN, 0.0f, 1.0f);
            final float crouchBend = crouch * crouchAngle;
            final float smooth = crouchBend * station * station * (3.0f - 2.0f * station);
            final float smoothY = distance < HIP_SPAN
                    ? crouchBend * 6.0f * station * (1.0f - station) / HIP_SPAN : 0.0f;
            final float cos = (float) Math.cos(smooth);
            final float sin = (float) Math.sin(smooth);
            final float localY;
            final float localZ;
            final float dY;
            final float dZ;
            // Past the span, the curve continues straight along its end tangent from the last
            // sample.
            if (distance >= HIP_SPAN) {
                localY = hipY[HIP_SAMPLES] + (distance - HIP_SPAN) * cos;
                localZ = hipZ[HIP_SAMPLES] + (distance - HIP_SPAN) * sin;
                dY = cos;
                dZ = sin;
            } else {
                localY = hipCurve(hipY, hipDY, distance, false);
                localZ = hipCurve(hipZ, hipDZ, distance, false);
                dY = hipCurve(hipY, hipDY, distance, true);
                dZ = hipCurve(hipZ, hipDZ, distance, true);
            }
            // Signed distance of the point from the bend plane; this offset is rotated by the
            // local bend angle.
            final float bendPlane = outPosition.z - HIP_DEPTH;
            float influence = 1.0f;
            float radial = bendPlane;
            // Softly limit how far behind the bend plane the radius may reach.
            if (bendPlane < -0.33f) {
                influence = clamp((bendPlane + 0.37f) / 0.04f, 0.0f, 1.0f);
                radial = -0.35f + 0.02f * influence * influence;
            }
            // Jacobian of the bend in the y-z plane: the y column combines the curve tangent with
            // the turning of the offset, and the z column rotates the plane's normal by the angle.
            final float derivativeYY = dY - smoothY * cos * radial;
            final float derivativeZY = dZ - smoothY * sin * radial;
            final float derivativeYZ = -sin * influence;
            final float derivativeZZ = 1.0f + (cos - 1.0f) * influence;
            // The offset (0, radial) is rotated by the angle, so y loses sin * radial and z gains
            // (cos - 1) * radial on top of the curve point.
            outPosition.set(
                    outPosition.x,
                    HIP_START + localY - sin * radial,
                    outPosition.z + localZ + (cos - 1.0f) * radial);
            if (inOutLinear != null) {
                // Chain rule: the y and z rows of each column are multiplied by the bend Jacobian,
                // and the x row stays as deformMotion left it; all six originals are read first
                // because each feeds two setters.
                final float originalY0 = inOutLinear.m01();
                final float originalZ0 = inOutLinear.m02();
                final float originalY1 = inOutLinear.m11();
                final float originalZ1 = inOutLinear.m12();
                final float originalY2 = inOutLinear.m21();
                final float originalZ2 = inOutLinear.m22();
                inOutLinear
                        .m01(derivativeYY * originalY0 + derivativeYZ * originalZ0)
                        .m02(derivativeZY * originalY0 + derivativeZZ * originalZ0);
                inOutLinear
                        .m11(derivativeYY * originalY1 + derivativeYZ * originalZ1)
                        .m12(derivativeZY * originalY1 + derivativeZZ * originalZ1);
                inOutLinear
                        .m21(derivativeYY * originalY2 + derivativeYZ * originalZ2)
                        .m22(derivativeZY * originalY2 + derivativeZZ * originalZ2);
            }
        }

        // Cubic Hermite interpolation over the sampled hip curve.
        private float hipCurve(float[] values, float[] derivatives, float atY, boolean slope) {
            // Local parameter within one sample interval; the index is capped at 23, so a distance
            // at the span's end uses the last interval at position 1.
            final float spacing = HIP_SPAN / HIP_SAMPLES;
            final int segment = Math.min(HIP_SAMPLES - 1, (int) (atY / spacing));
            final float position = (atY - segment * spacing) / spacing;
            final float squared = position * position;
            final float cubic = squared * position;
            final float positionA = values[segment];
            final float positionB = values[segment + 1];
            // Stored tangents are per unit distance, so they are scaled by spacing into the 0-to-1
            // parameter, and the slope branch divides by spacing to convert back.
            final float tangentA = derivatives[segment] * spacing;
            final float tangentB = derivatives[segment + 1] * spacing;
            if (slope) {
                return ((6.0f * squared - 6.0f * position) * positionA
                        + (3.0f * squared - 4.0f * position + 1.0f) * tangentA
                        + (-6.0f * squared + 6.0f * position) * positionB
                        + (3.0f * squared - 2.0f * position) * tangentB) / spacing;
            }
            return (2.0f * cubic - 3.0f * squared + 1.0f) * positionA
                    + (cubic - 2.0f * squared + position) * tangentA
                    + (-2.0f * cubic + 3.0f * squared) * positionB
                    + (cubic - squared) * tangentB;
        }

        public void deformPosition(float modelX, float modelY, float modelZ, Vector3f outPosition) {
            // Position-only path: the null matrix makes both stages skip their derivative work.
            deform(modelX, modelY, modelZ, outPosition, null);
        }

        /**
         * Hermite spline through the chain nodes, with tangents averaged from the two segments
         * meeting at each node and zero at both chain ends; beyond the chain it holds the last
         * node with zero slope.
         */
        private float smooth(float[] values, float[] slopes, float bodyY, boolean derivative) {
            final float distance = Math.max(0.0f, bodyY - ANCHOR_Y);
            if (distance >= SEGMENTS * LENGTH) return derivative ? 0.0f : values[SEGMENTS];
            // For example, distance 0.3 falls in segment 2 at position 0.4.
            final int segment = (int) (distance / LENGTH);
            final float position = (distance - segment * LENGTH) / LENGTH;
            final float squared = position * position;
            final float cubic = squared * position;
            final float start = values[segment];
            final float end = values[segment + 1];
            final float startSlope = segment == 0 ? 0.0f
                    : 0.5f * (slopes[segment - 1] + slopes[segment]) * LENGTH;
            final float endSlope = segment == SEGMENTS - 1 ? 0.0f
                    : 0.5f * (slopes[segment] + slopes[segment + 1]) * LENGTH;
            if (derivative) {
                return ((6.0f * squared - 6.0f * position) * start
                        + (3.0f * squared - 4.0f * position + 1.0f) * startSlope
                        + (-6.0f * squared + 6.0f * position) * end
                        + (3.0f * squared - 2.0f * position) * endSlope) / LENGTH;
            }
            return (2.0f * cubic - 3.0f * squared + 1.0f) * start
                    + (cubic - 2.0f * squared + position) * startSlope
                    + (-2.0f * cubic + 3.0f * squared) * end
                    + (cubic - squared) * endSlope;
        }

        private float offset(float[] curve, float[] derivative, float bodyY) {
            final float distance = Math.max(0.0f, bodyY - ANCHOR_Y);
            final int segment = Math.min(SEGMENTS - 1, (int) (distance / LENGTH));
            return curve[segment] + derivative[segment] * (distance - segment * LENGTH);
        }

        private float derivative(float[] curve, float bodyY) {
            if (bodyY <= ANCHOR_Y) return 0.0f;
            return curve[Math.min(SEGMENTS - 1, (int) ((bodyY - ANCHOR_Y) / LENGTH))];
        }
    }
}
