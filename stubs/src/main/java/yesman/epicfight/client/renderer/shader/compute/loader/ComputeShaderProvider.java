package yesman.epicfight.client.renderer.shader.compute.loader;

/** Stand-in for Epic Fight's compute-shader gate. The stand-in device has compute shaders. */
public final class ComputeShaderProvider {
    private ComputeShaderProvider() {
    }

    public static boolean supportComputeShader() {
        return true;
    }
}
