/*
 * Tracks, per thread, whether a CPU mesh bake is running; scopes nest, and closing one restores
 * the state seen when it opened.
 */
package dev.fritz.epicaccessories;

public final class CpuMeshBakeScope implements AutoCloseable {
	private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

	/**
	 * Field initializers run before the constructor body, so this reads the flag before it is set.
	 */
	private final boolean previous = isActive();

	private CpuMeshBakeScope() {
		ACTIVE.set(Boolean.TRUE);
	}

	public static CpuMeshBakeScope open() {
		return new CpuMeshBakeScope();
	}

	public static boolean isActive() {
		return Boolean.TRUE.equals(ACTIVE.get());
	}

	@Override
	public void close() {
		if (previous) ACTIVE.set(Boolean.TRUE);
		else ACTIVE.remove();
	}
}
