package androidx.camera.core;

/** Stand-in for CameraX (not served by Maven Central): base of Preview and ImageCapture. */
public abstract class UseCase {
    UseCase() {}
}
