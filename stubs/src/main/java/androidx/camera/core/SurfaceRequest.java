package androidx.camera.core;

/** Stand-in for CameraX (a device, not served by Maven Central): a request for a surface to draw the preview on; no stand-in ever makes one. */
public final class SurfaceRequest {
    private SurfaceRequest() {}
}
