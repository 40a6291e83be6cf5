package org.com.dynamiclantern.client;

/**
 * Stand-in for Dynamic Lantern's guard, asked by its lantern drawing whether the current layer
 * call must be skipped. Its own check knows only Epic Fight's built-in Curios layer, which the
 * stand-in host never runs, so it answers false; the mod's mixin answers for its own Curios pass.
 */
public final class EpicFightCuriosFallbackGuard {
    private EpicFightCuriosFallbackGuard() {
    }

    public static boolean isSuppressedLayerCall() {
        return false;
    }
}
