package androidx.camera.core;

/** Stand-in for CameraX (a device, not served by Maven Central): chooses the front or back lens. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
